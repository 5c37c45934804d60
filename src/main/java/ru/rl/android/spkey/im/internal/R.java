package ru.rl.android.spkey.im.internal;

/** stub. */
public final class R
{
    public static final class id
    {
        public static final int keyboardView = 16908326;
        public static final int closeButton = 16908327;
    }

    public static final class attr
    {
        public static final int keyboardViewStyle = 16843418;
        public static final int state_long_pressable = 16843324;
    }

    public static final class styleable
    {
        public static final int[] Keyboard = new int[] { 16843325, 16843326,
                16843327, 16843328 };
        public static final int Keyboard_keyWidth = 0;
        public static final int Keyboard_keyHeight = 1;
        public static final int Keyboard_horizontalGap = 2;
        public static final int Keyboard_verticalGap = 3;
        public static final int[] Keyboard_Row = new int[] { 16843329, 16843341 };
        public static final int Keyboard_Row_rowEdgeFlags = 0;
        public static final int Keyboard_Row_keyboardMode = 1;
        public static final int[] Keyboard_Key = new int[] { 16843330, 16843331,
                16843332, 16843333, 16843334, 16843335, 16843336,
                16843337, 16843338, 16843339, 16843340, 16843341 };
        public static final int Keyboard_Key_codes = 0;
        public static final int Keyboard_Key_popupKeyboard = 1;
        public static final int Keyboard_Key_popupCharacters = 2;
        public static final int Keyboard_Key_keyEdgeFlags = 3;
        public static final int Keyboard_Key_isModifier = 4;
        public static final int Keyboard_Key_isSticky = 5;
        public static final int Keyboard_Key_isRepeatable = 6;
        public static final int Keyboard_Key_iconPreview = 7;
        public static final int Keyboard_Key_keyOutputText = 8;
        public static final int Keyboard_Key_keyLabel = 9;
        public static final int Keyboard_Key_keyIcon = 10;
        public static final int[] KeyboardView = new int[] { 16843105, 16843108,
                16843315, 16843316, 16843317, 16843318, 16843319,
                16843320, 16843321, 16843322, 16843323, 16843418 };
        public static final int KeyboardView_shadowColor = 0;
        public static final int KeyboardView_shadowRadius = 1;
        public static final int KeyboardView_keyBackground = 2;
        public static final int KeyboardView_keyTextSize = 3;
        public static final int KeyboardView_labelTextSize = 4;
        public static final int KeyboardView_keyTextColor = 5;
        public static final int KeyboardView_keyPreviewLayout = 6;
        public static final int KeyboardView_keyPreviewOffset = 7;
        public static final int KeyboardView_keyPreviewHeight = 8;
        public static final int KeyboardView_verticalCorrection = 9;
        public static final int KeyboardView_popupLayout = 10;
        public static final int[] Theme = new int[] { 16842800, 16842801,
                16842802, 16842803, 16842804, 16842805, 16842806,
                16842807, 16842808, 16842809, 16842810, 16842811,
                16842812, 16842813, 16842814, 16842815, 16842816,
                16842817, 16842818, 16842819, 16842820, 16842821,
                16842822, 16842823, 16842824, 16842825, 16842826,
                16842827, 16842828, 16842829, 16842830, 16842831,
                16842832, 16842833, 16842834, 16842835, 16842836,
                16842837, 16842838, 16842839, 16842840, 16842841,
                16842842, 16842843, 16842844, 16842845, 16842846,
                16842847, 16842848, 16842849, 16842850, 16842858,
                16842859, 16842860, 16842861, 16842862, 16842863,
                16842864, 16842865, 16842866, 16842867, 16842868,
                16842869, 16842870, 16842871, 16842872, 16842873,
                16842874, 16842875, 16842876, 16842877, 16842878,
                16842880, 16842881, 16842882, 16842883, 16842884,
                16842885, 16842886, 16842887, 16842888, 16842889,
                16842890, 16842891, 16842892, 16842893, 16842894,
                16842895, 16842896, 16842897, 16842898, 16842899,
                16842900, 16842926, 16843270, 16843271, 16843272,
                16843277, 16843279, 16843280, 16843282, 16843283,
                16843284, 16843289, 16843290, 16843294, 16843295,
                16843298, 16843307, 16843312, 16843367, 16843399,
                16843400, 16843401, 16843403, 16843406, 16843407,
                16843408, 16843409, 16843410, 16843411 };
        public static final int Theme_backgroundDimAmount = 2;
    }
}
