/*
 * Holds integer resource identifiers grouped by kind in nested classes, together with styleable
 * tables. Each styleable table is an int array of attribute identifiers plus index fields that
 * give positions in that array, so an index means something only with its array:
 * viewGroupStyleableC = 2 selects ViewGroupStyleable[2], which is 16843169. The fields are public
 * static and not final, so their values are set by these initialisers when the class loads rather
 * than being inlined into callers as constants.
 */
package app.update;

public final class Resources {

    /**
     * Attribute identifiers, several of which reappear as styleable entries: for example, attrA
     * equals ActionBarStyleable[3], and attrC through attrH are the first six entries of
     * ViewStubStyleable.
     */
    public static final class Attr {
        public static int attrA = 2130968623;
        public static int attrB = 2130968741;
        public static int attrC = 2130968743;
        public static int attrD = 2130968744;
        public static int attrE = 2130968745;
        public static int attrF = 2130968746;
        public static int attrG = 2130968747;
        public static int attrH = 2130968748;
        public static int attrI = 2130968750;
        public static int attrJ = 2130968751;
        public static int attrK = 2130968752;
        public static int attrL = 2130968953;
    }

    public static final class BoolRes {
        public static int boolA = 2131689563;
    }

    public static final class ColorRes {
        public static int colorA = 2131492896;
        public static int colorB = 2131492905;
        public static int colorC = 2131492906;
        public static int colorD = 2131492913;
        public static int colorE = 2131492914;
        public static int colorF = 2131492918;
        public static int colorG = 2131492919;
    }

    /**
     * The values run in two consecutive blocks, dimenA to dimenG and dimenH to dimenV, with each
     * field one above the previous.
     */
    public static final class DimenRes {
        public static int dimenA = 2131165267;
        public static int dimenB = 2131165268;
        public static int dimenC = 2131165269;
        public static int dimenD = 2131165270;
        public static int dimenE = 2131165271;
        public static int dimenF = 2131165272;
        public static int dimenG = 2131165273;
        public static int dimenH = 2131165292;
        public static int dimenI = 2131165293;
        public static int dimenJ = 2131165294;
        public static int dimenK = 2131165295;
        public static int dimenL = 2131165296;
        public static int dimenM = 2131165297;
        public static int dimenN = 2131165298;
        public static int dimenO = 2131165299;
        public static int dimenP = 2131165300;
        public static int dimenQ = 2131165301;
        public static int dimenR = 2131165302;
        public static int dimenS = 2131165303;
        public static int dimenT = 2131165304;
        public static int dimenU = 2131165305;
        public static int dimenV = 2131165306;
    }

    /**
     * drawableA to drawableH hold consecutive identifiers, as do drawableI to drawableL.
     */
    public static final class DrawableRes {
        public static int drawableA = 2131230843;
        public static int drawableB = 2131230844;
        public static int drawableC = 2131230845;
        public static int drawableD = 2131230846;
        public static int drawableE = 2131230847;
        public static int drawableF = 2131230848;
        public static int drawableG = 2131230849;
        public static int drawableH = 2131230850;
        public static int drawableI = 2131230852;
        public static int drawableJ = 2131230853;
        public static int drawableK = 2131230854;
        public static int drawableL = 2131230855;
    }

    /**
     * The single-lowercase-letter names ida to idz hold 26 consecutive identifiers, and idA to idG
     * continue that run directly; the names with a 0 suffix and the capitals from idH onward hold
     * larger values.
     */
    public static final class IdRes {
        public static int idA = 2131296288;
        public static int idB = 2131296289;
        public static int idC = 2131296290;
        public static int idD = 2131296291;
        public static int idE = 2131296292;
        public static int idF = 2131296293;
        public static int idG = 2131296294;
        public static int idH = 2131296304;
        public static int idI = 2131296306;
        public static int idJ = 2131296309;
        public static int idK = 2131296317;
        public static int idL = 2131296318;
        public static int idM = 2131296330;
        public static int idN = 2131296333;
        public static int idO = 2131296348;
        public static int idP = 2131296362;
        public static int idQ = 2131296378;
        public static int idR = 2131296387;
        public static int idS = 2131296389;
        public static int idT = 2131296398;
        public static int idU = 2131296399;
        public static int idV = 2131296406;
        public static int idW = 2131296407;
        public static int idX = 2131296421;
        public static int idY = 2131296422;
        public static int idZ = 2131296423;
        public static int ida = 2131296262;
        public static int ida0 = 2131296424;
        public static int idb = 2131296263;
        public static int idb0 = 2131296440;
        public static int idc = 2131296264;
        public static int idc0 = 2131296441;
        public static int idd = 2131296265;
        public static int idd0 = 2131296485;
        public static int ide = 2131296266;
        public static int ide0 = 2131296486;
        public static int idf = 2131296267;
        public static int idf0 = 2131296487;
        public static int idg = 2131296268;
        public static int idg0 = 2131296488;
        public static int idh = 2131296269;
        public static int idh0 = 2131296492;
        public static int idi = 2131296270;
        public static int idi0 = 2131296494;
        public static int idj = 2131296271;
        public static int idj0 = 2131296495;
        public static int idk = 2131296272;
        public static int idk0 = 2131296496;
        public static int idl = 2131296273;
        public static int idl0 = 2131296498;
        public static int idm = 2131296274;
        public static int idm0 = 2131296499;
        public static int idn = 2131296275;
        public static int idn0 = 2131296505;
        public static int ido = 2131296276;
        public static int ido0 = 2131296506;
        public static int idp = 2131296277;
        public static int idq = 2131296278;
        public static int idr = 2131296279;
        public static int ids = 2131296280;
        public static int idt = 2131296281;
        public static int idu = 2131296282;
        public static int idv = 2131296283;
        public static int idw = 2131296284;
        public static int idx = 2131296285;
        public static int idy = 2131296286;
        public static int idz = 2131296287;
    }

    public static final class IntegerRes {
        public static int integerA = 2131755282;
        public static int integerB = 2131755283;
        public static int integerC = 2131755285;
        public static int integerD = 2131755288;
        public static int integerE = 2131755290;
        public static int integerF = 2131755402;
        public static int integerG = 2131755403;
    }

    public static final class LayoutRes {
        public static int layoutA = 2131361799;
    }

    public static final class StringRes {
        public static int stringA = 2131099732;
        public static int stringB = 2131099733;
        public static int stringC = 2131099745;
        public static int stringD = 2131099747;
    }

    /**
     * Index fields are grouped by the array they address. Their prefix names that array, and they
     * count up from 0 in the same order as the array's entries.
     */
    public static final class Styleable {
        /**
         * Indices 0 to 4 into the five-entry ActionBarStyleable; for example, actionBarStyleableE
         * = 3 selects 2130968623, the same value as attrA.
         */
        public static int actionBarStyleableB = 0;
        public static int actionBarStyleableC = 1;
        public static int actionBarStyleableD = 2;
        public static int actionBarStyleableE = 3;
        public static int actionBarStyleableF = 4;
        /**
         * Indices into the two-entry ThemeStyleable; themeStyleableN = 0 selects 16843173, which
         * is also ActionBarStyleable[0], so one identifier sits in two tables, each with its own
         * index field.
         */
        public static int themeStyleableN = 0;
        public static int themeStyleableO = 1;
        /**
         * Indices 0 to 9 into TextAppearanceStyleable; the last five, textAppearanceStyleableU to
         * Y, select the values of attrB, attrI, attrJ, attrK and attrL in that order.
         */
        public static int textAppearanceStyleableP = 0;
        public static int textAppearanceStyleableQ = 1;
        public static int textAppearanceStyleableR = 2;
        public static int textAppearanceStyleableS = 3;
        public static int textAppearanceStyleableT = 4;
        public static int textAppearanceStyleableU = 5;
        public static int textAppearanceStyleableV = 6;
        public static int textAppearanceStyleableW = 7;
        public static int textAppearanceStyleableX = 8;
        public static int textAppearanceStyleableY = 9;
        /**
         * Indices 0 to 11 cover all twelve entries of ViewGroupStyleable; none of those entries
         * equals an Attr field.
         */
        public static int viewGroupStyleableA = 0;
        public static int viewGroupStyleableB = 1;
        public static int viewGroupStyleableC = 2;
        public static int viewGroupStyleableD = 3;
        public static int viewGroupStyleableE = 4;
        public static int viewGroupStyleableF = 5;
        public static int viewGroupStyleableG = 6;
        public static int viewGroupStyleableH = 7;
        public static int viewGroupStyleableI = 8;
        public static int viewGroupStyleableJ = 9;
        public static int viewGroupStyleableK = 10;
        public static int viewGroupStyleableL = 11;
        /**
         * Indices 0 to 6 into ViewStubStyleable: viewStubStyleableH to viewStubStyleableM select
         * attrC to attrH, and viewStubStyleableN selects 2130968749, a value that no Attr field
         * holds.
         */
        public static int viewStubStyleableH = 0;
        public static int viewStubStyleableI = 1;
        public static int viewStubStyleableJ = 2;
        public static int viewStubStyleableK = 3;
        public static int viewStubStyleableL = 4;
        public static int viewStubStyleableM = 5;
        public static int viewStubStyleableN = 6;
        /**
         * Every array lists its entries in ascending numeric order. Inserting or reordering an
         * entry shifts the positions that the index fields above refer to, so both must change
         * together.
         */
        public static int[] ActionBarStyleable = {16843173, 16843551, 16844359, 2130968623, 2130968776};
        public static int[] ViewStubStyleable = {2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749};
        public static int[] TextAppearanceStyleable = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968741, 2130968750, 2130968751, 2130968752, 2130968953};
        public static int[] ViewGroupStyleable = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] ThemeStyleable = {16843173, 16844052};
    }
}
