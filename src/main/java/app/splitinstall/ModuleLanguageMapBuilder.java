/*
 * Collects split to module to language entries in mutable nested HashMaps. build() then snapshots
 * them into a ModuleLanguageMap whose outer and inner maps are unmodifiable copies.
 */
package app.splitinstall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 模块语言映射构建器，用于构建{@link ModuleLanguageMap}实例
 */
public final class ModuleLanguageMapBuilder {
    /**
     * 映射数据容器：split名称 -> (模块名称 -> 语言名称)
     */
    public final Map entries;

    public ModuleLanguageMapBuilder() {
        this.entries = new HashMap();
    }

    /**
     * 添加映射条目
     *
     * @param moduleName 模块名称
     * @param splitName  拆分名称
     * @param languageName 语言名称
     * @return 当前构建器实例
     */
    public final ModuleLanguageMapBuilder addEntry(String moduleName, String splitName, String languageName) {
        // 如果split名称对应的映射不存在，创建新的映射
        if (!this.entries.containsKey(splitName)) {
            // The inner map for a split is created on that split's first entry, so later entries
            // for the same split share it.
            this.entries.put(splitName, new HashMap());
        }
        // 将模块名称和语言名称添加到对应的split映射中
        ((Map) this.entries.get(splitName)).put(moduleName, languageName);
        // Adding the same module under the same split again replaces the earlier language, because
        // the inner map holds one value per module.
        return this;
    }

    /**
     * 构建不可修改的{@link ModuleLanguageMap}实例
     *
     * @return 不可修改的{@link ModuleLanguageMap}实例
     */
    public final ModuleLanguageMap build() {
        Map copy = new HashMap();

        // 遍历所有entries，创建每个拆分的拷贝作为不可修改的Map
        for (Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
            // Each inner map is copied before it is wrapped, so later addEntry calls on this
            // builder do not change a map that was already built.
            copy.put((String) entry.getKey(),
                     Collections.unmodifiableMap(new HashMap((Map) entry.getValue())));
        }

        // 返回ModuleLanguageMap实例
        return new ModuleLanguageMap(Collections.unmodifiableMap(copy), null);
    }
}
