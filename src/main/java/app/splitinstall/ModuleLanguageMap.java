/*
 * Answers which language values a set of module names maps to in each split. getLanguagesFor walks
 * every split of the nested map and keeps the language of each entry whose module key is in the
 * query. Each split gets its own unmodifiable set.
 */
package app.splitinstall;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 模块语言映射表
 * <p>
 * 维护split与模块名称和语言名称的映射关系
 *
 */
public final class ModuleLanguageMap {
    /**
     * 映射数据容器：split名称 -> (模块名称 -> 语言名称)
     */
    public final Map entries;

    public ModuleLanguageMap(Map entries, LanguageMapAccess access) {
        this.entries = entries;
    }

    /**
     * 根据模块名称集合获取对应的语言映射
     *
     * @param moduleNames 模块名称集合
     * @return split名称 -> 语言名称集合 的映射
     */
    public final Map getLanguagesFor(Collection moduleNames) {
        Map result = new HashMap();

        // 遍历所有split，查找对应的语言
        for (String splitName : (Set<String>) this.entries.keySet()) {
            Set languages;
            if (!this.entries.containsKey(splitName)) {
                // 如果split不存在，返回空集合
                languages = Collections.emptySet();
            } else {
                // 收集该split中符合条件的语言
                languages = new HashSet();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.entries.get(splitName)).entrySet()) {
                    // 如果模块名称在查询列表中，添加对应的语言
                    if (moduleNames.contains(entry.getKey())) {
                        // Duplicate languages collapse in the set, so modules a and b that both
                        // map to en yield a single en.
                        languages.add((String) entry.getValue());
                    }
                }
                // 返回不可修改的语言集合
                languages = Collections.unmodifiableSet(languages);
            }
            // 将split名称和对应的语言集合放入结果
            result.put(splitName, languages);
        }
        // Every split appears in the result even when none of its modules matched. For example,
        // {base: {a: en, b: fr}} queried with [a, c] gives {base: {en}}, and queried with [] gives
        // {base: {}}.
        return result;
    }
}
