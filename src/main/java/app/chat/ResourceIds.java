/*
 * Holds named int constants and int arrays, grouped into nested holder classes by kind, with no
 * behaviour of their own. The scalar values are compile-time constants, so Java copies them into
 * every class that uses them, and a changed value takes effect only where callers are recompiled.
 * The arrays are built once, when StyleableIds is initialised.
 */
package app.chat;

/**
 * Final, and its only members are the nested holder classes.
 */
public final class ResourceIds {
    /**
     * Six scalar ids; attrA and attrB also occur as elements of StyleableIds.styleableTheme, while
     * attrC to attrF occur in no array here.
     */
    public static final class AttrIds {
        public static final int attrA = 2130968856;        public static final int attrB = 2130968880;        public static final int attrC = 2130969043;        public static final int attrD = 2130969045;        public static final int attrE = 2130969047;        public static final int attrF = 2130969048;
    }
    /**
     * Four color ids; their values equal no element of any array below.
     */
    public static final class ColorIds {
        public static final int colorA = 2131099880;        public static final int colorB = 2131099882;        public static final int colorC = 2131099883;        public static final int colorD = 2131099884;
    }
    /**
     * Four ids whose values run consecutively from dimenA to dimenD.
     */
    public static final class DimenIds {
        public static final int dimenA = 2131165363;        public static final int dimenB = 2131165364;        public static final int dimenC = 2131165365;        public static final int dimenD = 2131165366;
    }
    /**
     * Three ids; only drawableB and drawableC have adjacent values.
     */
    public static final class DrawableIds {
        public static final int drawableA = 2131230925;        public static final int drawableB = 2131230994;        public static final int drawableC = 2131230995;
    }
    /**
     * Nine ids, ascending in value from viewA to viewI.
     */
    public static final class ViewIds {
        public static final int viewA = 2131362292;        public static final int viewB = 2131362303;        public static final int viewC = 2131362305;        public static final int viewD = 2131362306;        public static final int viewE = 2131362307;        public static final int viewF = 2131362925;        public static final int viewG = 2131362966;        public static final int viewH = 2131363111;        public static final int viewI = 2131363267;
    }
    /**
     * Six ids; the values skip one number between layoutC and layoutD.
     */
    public static final class LayoutIds {
        public static final int layoutA = 2131558555;        public static final int layoutB = 2131558556;        public static final int layoutC = 2131558557;        public static final int layoutD = 2131558559;        public static final int layoutE = 2131558560;        public static final int layoutF = 2131558561;
    }
    /**
     * Four ids with consecutive values; one further string id lives in MiscIds.MiscStrings.
     */
    public static final class StringIds {
        public static final int stringA = 2131887018;        public static final int stringB = 2131887019;        public static final int stringC = 2131887020;        public static final int stringD = 2131887021;
    }
    /**
     * Int arrays plus six reserved constants; the reserved values all equal 0, so comparing
     * against them cannot tell one from another.
     */
    public static final class StyleableIds {
        public static final int reservedA = 0;        public static final int reservedC = 0;        public static final int reservedE = 0;        public static final int reservedG = 0;        public static final int reservedI = 0;        public static final int reservedY = 0;
        /**
         * Twenty-nine values, five of which it shares with styleableChip: 2130968666, 2130968674,
         * 2130969167, 2130969731 and 2130969877.
         */
        public static final int[] styleableAppearance = { 2130968666, 2130968674, 2130968675, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968983, 2130969001, 2130969002, 2130969039, 2130969167, 2130969174, 2130969182, 2130969183, 2130969187, 2130969208, 2130969230, 2130969359, 2130969482, 2130969540, 2130969552, 2130969553, 2130969727, 2130969731, 2130969861, 2130969877 };
        /**
         * Its only value is also the first element of styleableKeyline.
         */
        public static final int[] styleableAlertTitle = { 16842931 };
        /**
         * Its only value is also the first element of styleableSnack.
         */
        public static final int[] styleableBanner = { 16843071 };
        /**
         * Zero-length, like styleableDialog; reading any index of either throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final int[] styleableEmpty = {  };
        /**
         * Of its six values, only 2130968843 is absent from styleableAppearance.
         */
        public static final int[] styleableChip = { 2130968666, 2130968674, 2130968843, 2130969167, 2130969731, 2130969877 };
        public static final int[] styleableSpinner = { 2130969067, 2130969214 };
        public static final int[] styleableSwitch = { 16842994, 2130968732, 2130968733, 2130969348, 2130969349, 2130969478, 2130969664, 2130969679 };
        /**
         * Same elements as styleableBorder, but a separate array object, so changing an element of
         * one leaves the other as it is.
         */
        public static final int[] styleableTabs = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        /**
         * Its second value is also the first element of styleableCard and the only element of
         * styleableCorner.
         */
        public static final int[] styleableToolbar = { 16842960, 16843161 };
        public static final int[] styleableCard = { 16843161, 16843849, 16843850, 16843851 };
        public static final int[] styleableDialog = {  };
        public static final int[] styleableMenu = { 16843033, 2130969702, 2130969859, 2130969860 };
        public static final int[] styleableDrawer = { 16843074, 2130969854, 2130969855, 2130969856 };
        public static final int[] styleablePopup = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
        /**
         * Twenty-two values; its first equals the first of styleablePopup, and 2130969132,
         * 2130969141, 2130969774 and 2130969829 also close styleableElevation.
         */
        public static final int[] styleablePreference = { 16842804, 2130968654, 2130968655, 2130968656, 2130968657, 2130968658, 2130969020, 2130969021, 2130969022, 2130969023, 2130969025, 2130969026, 2130969027, 2130969028, 2130969044, 2130969100, 2130969132, 2130969141, 2130969257, 2130969341, 2130969774, 2130969829 };
        /**
         * The longest array here; it contains the values of AttrIds.attrA and AttrIds.attrB, so
         * those scalars and their positions in this array hold equal numbers.
         */
        public static final int[] styleableTheme = { 16842839, 16842926, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968624, 2130968628, 2130968634, 2130968635, 2130968636, 2130968637, 2130968653, 2130968705, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968735, 2130968736, 2130968783, 2130968793, 2130968856, 2130968857, 2130968858, 2130968860, 2130968861, 2130968862, 2130968863, 2130968880, 2130968882, 2130968893, 2130968921, 2130968998, 2130968999, 2130969000, 2130969004, 2130969009, 2130969032, 2130969033, 2130969036, 2130969037, 2130969038, 2130969182, 2130969201, 2130969344, 2130969345, 2130969346, 2130969347, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969511, 2130969512, 2130969513, 2130969539, 2130969541, 2130969562, 2130969564, 2130969565, 2130969566, 2130969618, 2130969619, 2130969620, 2130969621, 2130969694, 2130969695, 2130969740, 2130969797, 2130969799, 2130969800, 2130969801, 2130969803, 2130969804, 2130969805, 2130969806, 2130969817, 2130969818, 2130969879, 2130969880, 2130969882, 2130969883, 2130969921, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944 };
        public static final int[] styleableSearch = { 2130968638 };
        public static final int[] styleableSlider = { 2130969561, 2130969656 };
        public static final int[] styleableSnack = { 16843071, 16843072, 2130968740, 2130968741, 2130968742, 2130968744, 2130968745, 2130968746, 2130968912, 2130968913, 2130968915, 2130968916, 2130968918 };
        public static final int[] styleableRating = { 16843016, 2130968780, 2130968781, 2130968782 };
        /**
         * Starts with the same value as styleableHint.
         */
        public static final int[] styleableProgress = { 16843173, 16843551, 16844359, 2130968639, 2130969253 };
        public static final int[] styleableRadio = { 16843015, 2130968730, 2130968737, 2130968738 };
        public static final int[] styleableCheck = { 2130968649, 2130968650, 2130968684, 2130968855, 2130969024, 2130969146, 2130969693, 2130969842 };
        /**
         * styleableSeek, styleableHeader, styleableFooter, styleableGrid, styleableList and
         * styleableNav each hold just this one value, yet each is its own array object.
         */
        public static final int[] styleableSeek = { 2130969046 };
        public static final int[] styleableHeader = { 2130969046 };
        public static final int[] styleableFooter = { 2130969046 };
        public static final int[] styleableGrid = { 2130969046 };
        public static final int[] styleableList = { 2130969046 };
        public static final int[] styleableNav = { 2130969046 };
        /**
         * Seven consecutive values, 2130969133 through 2130969139.
         */
        public static final int[] styleableBadge = { 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139 };
        /**
         * Its 2130969141 also appears in styleablePreference and styleableElevation.
         */
        public static final int[] styleableCalendar = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969131, 2130969140, 2130969141, 2130969142, 2130969910 };
        public static final int[] styleableCoordinator = { 16842755, 16842960, 16842961 };
        /**
         * Equals styleableCoordinator with its middle element, 16842960, left out.
         */
        public static final int[] styleableFrame = { 16842755, 16842961 };
        public static final int[] styleableGradient = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static final int[] styleableHint = { 16843173, 16844052 };
        public static final int[] styleableInput = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130969002, 2130969007, 2130969432, 2130969660 };
        public static final int[] styleableKeyline = { 16842931, 16842996, 16842997, 16843137 };
        public static final int[] styleableRow = { 16843436, 16843437 };
        public static final int[] styleableMargin = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
        public static final int[] styleableOverlay = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968605, 2130968625, 2130968627, 2130968640, 2130968905, 2130969193, 2130969194, 2130969489, 2130969658, 2130969885 };
        public static final int[] styleablePadding = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969545, 2130969721 };
        public static final int[] styleableRipple = { 16843126, 16843465, 2130969500 };
        public static final int[] styleableShadow = { 2130969710 };
        public static final int[] styleableStroke = { 2130969503, 2130969509 };
        public static final int[] styleableTint = { 16842948, 16842987, 16842993, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969262, 2130969580, 2130969692, 2130969703 };
        public static final int[] styleableWidth = { 16842970, 16843039, 16843296, 16843364, 2130968836, 2130968896, 2130968992, 2130969148, 2130969195, 2130969259, 2130969559, 2130969560, 2130969616, 2130969617, 2130969726, 2130969735, 2130969927 };
        public static final int[] styleableAnchor = { 16842930, 16843126, 16843131, 16843362, 2130969540 };
        public static final int[] styleableBorder = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        public static final int[] styleableCorner = { 16843161 };
        public static final int[] styleableDivider = { 16843044, 16843045, 16843074, 2130969663, 2130969696, 2130969738, 2130969739, 2130969741, 2130969848, 2130969849, 2130969850, 2130969892, 2130969899, 2130969900 };
        public static final int[] styleableElevation = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969132, 2130969141, 2130969774, 2130969829 };
        /**
         * Thirty values, the most after styleableTheme; it repeats runs from styleableAppearance,
         * such as 2130968906 through 2130968911.
         */
        public static final int[] styleableFill = { 16842927, 16843072, 2130968731, 2130968844, 2130968845, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130969359, 2130969361, 2130969425, 2130969433, 2130969479, 2130969480, 2130969540, 2130969727, 2130969729, 2130969730, 2130969861, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969874, 2130969875 };
        public static final int[] styleableGlyph = { 16842752, 16842970, 2130969505, 2130969508, 2130969840 };
        public static final int[] styleableHandle = { 16842964, 2130968676, 2130968677 };
        /**
         * Its first value also occurs in styleableToolbar, styleableCoordinator, styleableMargin
         * and styleableOverlay.
         */
        public static final int[] styleableIcon = { 16842960, 16842994, 16842995 };
    }
}
