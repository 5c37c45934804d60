package ru.rl.android.spkey.is;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.rl.android.spkey.HelpDialog;
import ru.rl.android.spkey.R;
import ru.rl.android.spkey.SphereSettingActivity;
import ru.rl.android.spkey.core.ColorHelper;
import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.Language;
import ru.rl.android.spkey.core.LanguageManager;
import ru.rl.android.spkey.core.Languages;
import ru.rl.android.spkey.core.PredictionFunction;
import ru.rl.android.spkey.core.PredictionTable;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.drawable.BackgroundDrawable;
import ru.rl.android.spkey.core.drawable.KeyBackgroundDrawable;
import ru.rl.android.spkey.core.font.FontSetting;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.handlers.ThemeChangeHandler;
import ru.rl.android.spkey.im.Keyboard;
import ru.rl.android.spkey.im.KeyboardView;
import ru.rl.android.spkey.li.ChangeLanguageListener;
import ru.rl.android.spkey.li.ThemeChangeListener;
import ru.rl.android.spkey.trial.Trial;
import ru.rl.android.spkey.utils.ShiftKeeper;
import ru.rl.android.spkey.views.SphereKeyboardView;

/**
 * The service registers itself as the view's action listener in updateKeyboard and as the theme
 * listener in its constructor, so one instance receives keys, layout drags, language changes and
 * theme events.
 */
public class SphereInputMethodService extends InputMethodService implements KeyboardView.OnKeyboardActionListener, Languages, ChangeLanguageListener, ThemeChangeListener
{
	/**
	 * Minimum number of enabled languages for the language key to cycle; with fewer,
	 * changeLanguage reports no change unless the current language is missing from the list.
	 */
	private static final int ACTUAL_LANGUAGE_COUNT = 2;
    /**
     * Compared with the method name of the direct caller in requestHideSelf; a hide request made
     * from a method of this name is dropped.
     */
    private static final String TURN_HIDE_METHOD_NAME = "onExtractingInputChanged";

    private static final int MESSAGE_OPEN_HELP_DIALOG = 1;
    private static final int MESSAGE_CHANGE_LANGUAGE = 2;
    /**
     * Delay in milliseconds before the handler opens the help dialog, used both for the startup
     * hint and for reopening a dialog that was showing when the input view restarted.
     */
    private static final int OPEN_HELP_DELAY = 700;

    /**
     * Indexed by emoji category constant; each entry lists the keyboard types of that category's
     * pages in the order the next and previous keys step through them.
     */
    private static List<short[]> emojiCategories = new ArrayList<short[]>(10);
    static{
        // List.add(index, element) requires the index to be no greater than the list's current
        // size, so the category constants must allow these insertions in exactly this order, or
        // class initialization throws.
        short[] emoticonsKeyboard = {Keyboard.KEYBOARD_TYPE_EMOTICONS_SYMBOLS_1, Keyboard.KEYBOARD_TYPE_EMOTICONS_SYMBOLS_2}; // Эмотиконы
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_EMOTICONS_SIMBOLS, emoticonsKeyboard);

        short[] emoticonsKeyboard2 = {Keyboard.KEYBOARD_TYPE_EMOTICONS_SIMPLE_1, Keyboard.KEYBOARD_TYPE_EMOTICONS_SIMPLE_2}; // Простые эмотиконы
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_EMOTICONS_SIMPLE, emoticonsKeyboard2);

        short[] smileKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_SMILE_1, Keyboard.KEYBOARD_TYPE_EMOJI_SMILE_2}; // Эмоции emoji
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_SMILE, smileKeyboard);

        short[] animalsKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_ANIMALS_1, Keyboard.KEYBOARD_TYPE_EMOJI_ANIMALS_2}; // Животные
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_ANIMALS, animalsKeyboard);

        short[] artifactsKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_1, Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_2, Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_3}; // Объекты
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_ARTIFACTS, artifactsKeyboard);

        short[] foodKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_FOOD_1, Keyboard.KEYBOARD_TYPE_EMOJI_FOOD_2}; // Еда
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_FOOD, foodKeyboard);

        short[] humanKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_HUMAN_1, Keyboard.KEYBOARD_TYPE_EMOJI_HUMAN_2}; // Лица, Люди
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_HUMAN, humanKeyboard);

        short[] natureKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_1, Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_2, Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_3}; // Природа
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_NATURE, natureKeyboard);

        short[] stuffsKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_STUFF_1, Keyboard.KEYBOARD_TYPE_EMOJI_STUFF_2}; // Вещи
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_STUFF, stuffsKeyboard);

        short[] symbolsKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_1, Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_2, Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_3}; // Символы
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_SYMBOLS, symbolsKeyboard);

        short[] iconsKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_ICON_1, Keyboard.KEYBOARD_TYPE_EMOJI_ICON_2, Keyboard.KEYBOARD_TYPE_EMOJI_ICON_3}; // Разное
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_ICON, iconsKeyboard);

        short[] holidayKeyboard = {Keyboard.KEYBOARD_TYPE_EMOJI_HOLIDAY_1, Keyboard.KEYBOARD_TYPE_EMOJI_HOLIDAY_2}; // Праздник
        emojiCategories.add(Keyboard.EMOJI_CATEGOTY_HOLIDAY, holidayKeyboard);
    }

	/**
	 * Padding declared on the keyboard view in the inflated layout; every later padding change is
	 * computed from these base values, not from the view's current padding.
	 */
	private Rect mInputViewPadding = new Rect();
	/**
	 * Size limits in pixels, recomputed by updateWindowProperties from the window size and
	 * orientation and passed to every keyboard resize.
	 */
	private int mMinWidth;
	private int mMaxWidth;
	private int mMinHeight;
	private int mMaxHeight;
    /**
     * Sums of the base left and right paddings and of the top and bottom paddings, added to a
     * keyboard's own size to get the view size.
     */
    private int hPadding;
    private int vPadding;
	
	private LinearLayout mContainerView;
	/**
	 * Display size minus the status bar height; this is the area the keyboard may occupy.
	 */
	private int mWindowWidth;
	private int mWindowHeight;
	private boolean mPortrait;
	private Drawable mBackgroundDrawable;
	private KeyBackgroundDrawable mKeyBackgroundDrawable;
	private WindowManager winManager = null;
	private DisplayMetrics metrics = new DisplayMetrics();
	private FontSetting mFontSetting = new FontSetting();

    private String mWordSeparators;

	private SphereKeyboardView mInputView;
    private PredictionTable predictionTable;
    private PredictionFunction predictionFunction;

	private int imeOptions = 0;
    private int contentType = 0;
	private boolean mAutoCapsEnabled = true;
	private boolean mDocked = true;

	private boolean mFloatable = false;
	private boolean mResizable = false;

	private HelpDialog helpDialog = null;
    private Handler mHandler = new ImputMethodHandler(this);

    private int emojiKeyboardCursor = 0;
    private int emojiCategory = 0;
    private boolean startupHintShowed = false;

	/**
	 * Pixels per millimetre and per point; -1 marks them as not yet computed, and
	 * updateWindowProperties fills each once from the display metrics.
	 */
	private float mm = -1f;
	private float pt = -1f;

    /**
     * True between onStartUpdateLayout and onFinishUpdateLayout; while set, docked insets report
     * the whole window as visible, so the application is not resized during a drag.
     */
    private boolean mLayoutIsUpdating = false;
    private float mDeferedMoveY = 0.0F;

    /**
     * Resize deltas received since the last applied resize, and the time of that resize;
     * updateLayout applies them at most once every 50 ms.
     */
    private float addWidthBuffer = 0.0F;
    private float addHeightBuffer = 0.0F;
    private long addBufferTime = 0L;

    /**
     * Weak cache of keyboards keyed by layout name; a keyboard no longer referenced elsewhere can
     * be collected, and getKeyboard rebuilds it on the next request.
     */
    private Map<String, WeakReference<Keyboard>> keyboards;
    private Keyboard currentKeyboard;

    /**
     * Last selection reported by onUpdateSelection; removePreviousWord deletes a non-empty
     * selection first.
     */
    private int mSelStart = 0;
    private int mSelEnd = 0;

	/**
	 * ShiftKeeper is initialized here and dropped in onDestroy. The service subscribes to theme
	 * changes before any view exists, and themeChange ignores events until mInputView is set.
	 */
	public SphereInputMethodService()
	{
		ShiftKeeper.initialize();
		clear();
		ThemeChangeHandler.getInstance().setListener(this);
	}
	
	/**
	 * Drops the views, keyboard, window manager and prediction objects and resets the editor
	 * options and emoji position; the keyboards cache is kept.
	 */
	private void clear()
	{
		mContainerView = null;
		mInputView = null;
        currentKeyboard = null;
		winManager = null;
        mWordSeparators = null;
        predictionTable = null;
        predictionFunction = null;
		imeOptions = 0;
        contentType = 0;
        emojiKeyboardCursor = 0;
        emojiCategory = 0;

		resetTemporaryStatuses();
	}

    /**
     * Returns the cached keyboard for the layout name, or inflates it from the xml resource of
     * that name with the shared prediction function. The type is assigned only when a keyboard is
     * created, so a cached keyboard keeps its first type, while the prediction table is reattached
     * on every call. keyboards is created in onCreate, so this must not run before onCreate.
     */
    public Keyboard getKeyboard(String layoutName, short type) {
        WeakReference<Keyboard> keyboardReference = keyboards.get(layoutName);
        Keyboard keyboard = keyboardReference == null ? null : keyboardReference.get();
        if (keyboard == null) {
            int layoutResId = getResources().getIdentifier(layoutName, "xml", getPackageName());
            keyboard = new Keyboard(SphereInputMethodService.this, predictionFunction, layoutResId);
            keyboard.setType(type);
            keyboards.put(layoutName, new WeakReference<Keyboard>(keyboard));
        }
        keyboard.setPredictionTable(predictionTable);
        return keyboard;
    }

	@Override
	public void onInitializeInterface()
	{
		super.onInitializeInterface();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

        // The separators are read before the table is created because the table receives them at
        // once; removePreviousWord also splits words on them.
        mWordSeparators = getResources().getString(R.string.word_separators);

        // The null checks keep an existing model if onCreate runs again on the same instance; a
        // new model is filled from the saved file or the bundled default.
        if (predictionTable == null) {
            predictionTable = new PredictionTable();
            predictionTable.setWordSeparators(mWordSeparators);
            loadPredictionTableState();
        }

        if (predictionFunction == null) {
            predictionFunction = new PredictionFunction();
            loadPredictionFunctionState();
        }

		if(keyboards == null)
		{
			keyboards = new HashMap<String, WeakReference<Keyboard>>();
		}

		// updateWindowProperties reads display metrics through this manager, so every resize and
		// layout path depends on it being set here.
		winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		Logger.info(this, "created");
	}

	@Override
	public View onCreateInputView()
	{
		// The container may still be attached under an earlier window. It is detached so it can be
		// returned again, or discarded and re-inflated when its parent is not a ViewGroup.
		if(mContainerView != null)
		{
			ViewParent parent = mContainerView.getParent();
			if((parent == null) || (! (parent instanceof ViewGroup)))
			{
				mContainerView = null;
			}
			else
			{
				((ViewGroup) parent).removeView(mContainerView);
			}
		}
		
		if(mContainerView == null)
		{	
			// Kept so that the new view can take over the state of the view it replaces.
			SphereKeyboardView oldInputView = mInputView;
			mContainerView = (LinearLayout) getLayoutInflater().inflate(R.layout.sphere_input, null);
			mInputView = (SphereKeyboardView) mContainerView.findViewById(R.id.keyboard);
			
			// The layout's padding becomes the base for all later padding arithmetic, so it must
			// be captured before any code changes the view's padding.
			mInputViewPadding.set(mInputView.getPaddingLeft(), mInputView.getPaddingTop(), 
				mInputView.getPaddingRight(), mInputView.getPaddingBottom());
            hPadding = mInputViewPadding.left + mInputViewPadding.right;
            vPadding = mInputViewPadding.top + mInputViewPadding.bottom;

			Helper.setSoftwareLayerType(mInputView);
			
			if(! checkCurrentKeyboard())
			{
				setCurrentKeyboard(currentKeyboard);
			}
			
			if((oldInputView != null) && (oldInputView != mInputView))
			{
				mInputView.copyState(oldInputView);
			}
		}
		
		Logger.info(this, "InputView created");
		return mContainerView;
	}

	/**
	 * Chooses the keyboard from the class bits of contentType: number, date/time and phone fields
	 * get the numeric keyboard, and text or any other class gets the character keyboard. Returns
	 * false without changing anything when no input view exists yet.
	 */
	private boolean checkCurrentKeyboard()
	{
        boolean result;
		if(mInputView != null)
		{
			switch(contentType & InputType.TYPE_MASK_CLASS)
			{
				case InputType.TYPE_CLASS_NUMBER:
				case InputType.TYPE_CLASS_DATETIME:
					setCurrentNumberKeyboard();
					break;
				case InputType.TYPE_CLASS_PHONE:
					setCurrentNumberKeyboard();
					break;
				case InputType.TYPE_CLASS_TEXT:
				default:
					setCurrentCharacterKeyboard();
					break;
			}

            result = true;
		}
        else {
            result = false;
        }
        return result;
	}
	
	// Вызывается при отображении поля ввода с параметрами поля
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting)
	{
		super.onStartInput(attribute, restarting);
		// && binds tighter than ||, so a change is seen when either a nonzero imeOptions or a
		// nonzero inputType differs from the stored value; zero values from the editor never
		// overwrite stored ones. For example, inputType 0 with equal imeOptions keeps the previous
		// keyboard.
		boolean hasChanges = (attribute.imeOptions != 0) && (imeOptions != attribute.imeOptions) 
            || (attribute.inputType != 0) && (contentType != attribute.inputType);
		if(hasChanges)
		{
			imeOptions = attribute.imeOptions;
            contentType = attribute.inputType;
			checkCurrentKeyboard();
		}

        // При необходимости меняем раскладку
        List<Language> actualLangs = LanguageManager.actual(this);
        Language lang = LanguageManager.getLanguage(this);
        // If the saved language is no longer among the enabled ones, the first enabled language is
        // chosen; clearing currentKeyboard makes onStartInputView build that language's character
        // keyboard.
        if (Helper.isNotEmpty(actualLangs) && ! actualLangs.contains(lang)) {
            currentKeyboard = null; // Чтобы по новому читалась клава
            LanguageManager.setLanguage(this, actualLangs.get(0));
        }
	}

	// Вызывается при ~отображении (закрытии) полноэкранной клавиатуры
	@Override
	public void onStartInputView(EditorInfo info, boolean restarting)
	{
		super.onStartInputView(info, restarting);

        // A null keyboard means the language changed or none was built yet; otherwise the existing
        // keyboard is applied again, so setCurrentKeyboard reloads settings that changed
        // meanwhile.
        if (currentKeyboard == null) {
            setCurrentCharacterKeyboard();
        }
        else {
            setCurrentKeyboard(currentKeyboard); // TODO: Проверить, что это действительно надо
        }

		detectAutoCaps();
		// Removing and re-adding the keyboard view makes it the container's child again and
		// schedules a new layout for it.
		mContainerView.removeView(mInputView);
		mContainerView.addView(mInputView);
		
		// Пытаемся восстановить диалоговое окно (отображавшееся на старой клавиатуре)
		if(helpDialog != null && helpDialog.isShowing())
		{
			// A dialog shown for the old view is closed and reopened through the handler after
			// OPEN_HELP_DELAY, so openHelpDialog takes the window token of the current view.
			helpDialog.dismiss();
			helpDialog = null;
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_OPEN_HELP_DIALOG), OPEN_HELP_DELAY);
		}
		else
		{
			helpDialog = null;
		}

        // Both run on every start of the input view, but each limits itself: the hint to once per
        // service instance, the ad through the Trial reminder.
        showStartupHint();
        showStartupAd();

        // Drawing is switched on last, after the keyboard, layout and dialogs are set;
        // onFinishInputView switches it off again.
        mInputView.setDrawingEndabled(true);
	}

	// Вызывается, когда ввод в поле завершается
	@Override
	public void onFinishInput()
	{
		super.onFinishInput();
        // Both prediction models are written to private files each time an input session ends, so
        // statistics gathered while typing are kept.
        if (predictionTable != null) {
            savePredictionTableState();
        }
        if (predictionFunction != null) {
            savePredictionFunctionState();
        }
		// Ends any drag that was in progress, so the insets do not stay in the dragging state.
		resetTemporaryStatuses();
	}

	@Override
	public void onFinishInputView(boolean finishingInput)
	{
		// Drawing stops before the framework hides the view.
		mInputView.setDrawingEndabled(false);
		super.onFinishInputView(finishingInput);
	}
	
	@Override
	public View onCreateCandidatesView()
	{
		// No candidates view is shown.
		return null;
	}
	
	// Вызывается, когда системе нужно пересчитать видимую и доступную для нажатий область клавиатуры
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onComputeInsets(InputMethodService.Insets outInsets)
	{
		super.onComputeInsets(outInsets);
		
		// Both branches set a touchable region, which InputMethodService.Insets supports from
		// Honeycomb on; older versions keep the default insets.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			&& (mContainerView != null) && (mInputView != null))
		{
			if(mDocked)
			{
				// When docked, the application area ends where the keyboard view begins; for
				// example, a 1800 px window with a 600 px view gives 1200. During a drag the
				// visible and content insets move to the window bottom so the application is not
				// laid out again on every step, while touches are still taken only in the keyboard
				// strip.
				int appHeight = mWindowHeight - mInputView.getHeight();
				int top = appHeight;
                if (mLayoutIsUpdating) {
                    top = mWindowHeight;
                }
				outInsets.visibleTopInsets = top;
				outInsets.contentTopInsets = top;
				outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
				outInsets.touchableRegion.set(0, appHeight, mWindowWidth, mWindowHeight);
			}
			else
			{
				// A floating keyboard never shrinks the application's content, so both insets are
				// the window height; only the rectangle at the container margins, with the view's
				// size, takes touches.
				ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) mContainerView.getLayoutParams();
				outInsets.visibleTopInsets = mWindowHeight;
				outInsets.contentTopInsets = mWindowHeight;
				outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
				outInsets.touchableRegion.set(cParams.leftMargin, cParams.topMargin, 
					cParams.leftMargin + mInputView.getWidth(), cParams.topMargin + mInputView.getHeight());
			}
		}
	}

    // Плавающая клавиатура не переводится в полноэкранный режим
	@Override
	public boolean onEvaluateFullscreenMode()
	{
		// A floating keyboard stays in its own window even when the framework would choose
		// fullscreen.
		boolean full = super.onEvaluateFullscreenMode();
		if(full && (mInputView != null) && ! mDocked)
		{
			full = false;
		}
		return full;
	}

    // Скрытие игнорируется, если оно запрошено из onExtractingInputChanged
	@Override
	public void requestHideSelf(int flags)
	{
		// The exception is thrown only to read the current stack: element 0 is this method and
		// element 1 its direct caller. When that caller's name equals TURN_HIDE_METHOD_NAME the
		// request is dropped; an empty or one-element trace lets it through.
		try
		{
			throw new Exception();
		}
		catch(Exception ex)
		{
			StackTraceElement[] stes = ex.getStackTrace();
			if((stes == null) || (stes.length <= 1) 
				|| ! stes[1].getMethodName().equals(TURN_HIDE_METHOD_NAME))
			{
				super.requestHideSelf(flags);
			}
		}
	}

	/**
	 * Floating requires Trial.isEnable to return true, the floatable setting loaded in
	 * updateKeyboard, and Honeycomb or newer for the touchable-region insets.
	 */
	public boolean isFloatingAllowed()
    {
        boolean trial = Trial.isEnable(this);
        return trial && mFloatable && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Same rule as isFloatingAllowed, using the resizable setting.
     */
    public boolean isResizeAllowed()
    {
        boolean trial = Trial.isEnable(this);
        return trial && mResizable && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    private void savePredictionTableState()
    {
        try
        {
            if(predictionTable != null)
            {
                // This name must match the base name plus extension that loadPredictionTableState
                // opens, so a saved table takes precedence over the bundled default.
                String fileName = "prediction_2.txt";
                FileOutputStream stream = openFileOutput(fileName, MODE_PRIVATE);
                try
                {
                    this.predictionTable.save(stream);
                    stream.flush();
                }
                finally
                {
                    stream.close();
                }
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            Logger.error("Can't save prediction table", ex);
        }
    }

    private void loadPredictionTableState()
    {
        try
        {
            if(predictionTable != null)
            {
                // Falls back to the raw resource with the same base name; null means neither
                // exists, and the table keeps the state it was constructed with.
                InputStream stream = openFileOrResource("prediction_2", ".txt");
                if(stream != null)
                {
                    try
                    {
                        this.predictionTable.load(stream);
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                else
                {
                    Logger.warn("Prediction table file is not exists.");
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // Первый запуск и приложения с ошибкой при сохранении/загрузке
            Logger.warn("Prediction table file is not exists.");
        }
        catch(Exception ex)
        {
            // Ошибки ввода/вывода (IO) или форматирования (Format)
            ex.printStackTrace();
            Logger.warn("Can't load prediction table", ex);
        }
    }

    private void savePredictionFunctionState()
    {
        try
        {
            String fileName = "prediction_func.txt";
            FileOutputStream stream = openFileOutput(fileName, MODE_PRIVATE);
            try
            {
                predictionFunction.save(stream);
                stream.flush();
            }
            finally
            {
                stream.close();
            }
        }
        catch(IOException ex)
        {
            // Ошибки ввода/вывода (IO)
            Logger.error("Can't save prediction function", ex);
        }
    }

    private void loadPredictionFunctionState()
    {
        try
        {
            // Uses the same file-then-resource lookup as the table; both load methods log failures
            // and leave the model as constructed.
            InputStream stream = openFileOrResource("prediction_func", ".txt");
            try
            {
                predictionFunction.load(stream);
            }
            finally
            {
                stream.close();
            }
        }
        catch(FileNotFoundException e)
        {
            // Первый запуск и приложения с ошибкой при сохранении/загрузке
            Logger.warn("Prediction function file is not exists.");
        }
        catch(Exception ex)
        {
            // Ошибки ввода/вывода (IO)
            Logger.warn("Can't load prediction function", ex);
        }
    }

    /**
     * Opens the saved private file; only when that file does not exist is a raw resource with the
     * same base name looked up in R's package. getIdentifier returns 0 for a missing resource,
     * hence the check for a positive id, and the method returns null when neither source exists.
     */
    private InputStream openFileOrResource(String fileName, String extension) throws FileNotFoundException
    {
        InputStream stream;
        try
        {
            stream = openFileInput(fileName + extension);
        }
        catch(FileNotFoundException e)
        {
            // Если сохранённого файла нет, из raw-ресурсов читается состояние по умолчанию
            Resources resources = getResources();
            String packageName = R.class.getPackage().getName();
            int fileId = resources.getIdentifier(fileName, "raw", packageName);
            stream = fileId > 0 ? resources.openRawResource(fileId) : null;
        }
        return stream;
    }

	@Override
	public void onDestroy()
	{
		// clear drops the references the service holds, and ShiftKeeper.drop pairs with the
		// initialize call in the constructor.
		super.onDestroy();
		clear();
		ShiftKeeper.drop();
	}

    /**
     * Press and release have no behaviour; all work happens in onKey.
     */
    @Override
    public void onPress(int primaryCode) {}

    @Override
    public void onRelease(int primaryCode) {}

    /**
     * Dispatches on the key code: special codes switch keyboards, languages or docking, open
     * settings, help or web pages, or send editor key events; any other positive code is typed as
     * text. Codes of zero or below that are not listed are ignored.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
        switch(primaryCode)
        {
            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_HOLIDAY:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_HOLIDAY);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_ICON:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_ICON);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_SYMBOLS:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_SYMBOLS);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_STUFF:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_STUFF);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_NATURE:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_NATURE);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_HUMAN:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_HUMAN);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_FOOD:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_FOOD);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_ARTIFACTS:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_ARTIFACTS);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_ANIMALS:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_ANIMALS);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_SMILE:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_SMILE);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_EMOTICONS_SIMPLE:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_EMOTICONS_SIMPLE);
                break;

            case Keyboard.KEYCODE_EMOJI_KEYBOARD_CATEGORY_EMOTICONS_SIMBOLS:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_EMOTICONS_SIMBOLS);
                break;

            case Keyboard.KEYCODE_EMOJI_CLOSE:
                setCurrentCharacterKeyboard();
                break;

            case Keyboard.KEYCODE_EMOJI_PREVIOUS:
                setPreviousEmojiKeyboard();
                break;

            case Keyboard.KEYCODE_EMOJI_NEXT:
                setNextEmojiKeyboard();
                break;

            // The emoji key always opens the first page of the emoticon-symbols category, not the
            // category used last.
            case Keyboard.KEYCODE_EMOJI_KEYBOARD:
                setEmojiKeyboard(Keyboard.EMOJI_CATEGOTY_EMOTICONS_SIMBOLS);
                break;

            case Keyboard.KEYCODE_LANGUAGE_BACK:
                changeLanguageOrSettings(true);
                break;

            case Keyboard.KEYCODE_LANGUAGE:
                changeLanguageOrSettings();
                break;

            case Keyboard.KEYCODE_TOGGLE_DOCKED:
                // Posted: the key is sent under the view's draw lock, and hiding the view destroys
                // its surface, which waits for the draw thread that needs that lock.
                mHandler.post(new Runnable() {
                    public void run() {
                        toggleDockedState();
                    }
                });
                break;

            case Keyboard.KEYCODE_DONATE:
                // Открытие настроек на разделе пожертвований с помощью параметра preference
                ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                pairs.add(new Pair<String, String>("preference", getResources().getString(R.string.param_donate)));
                // openActivity adds each pair as a string extra, so the settings activity receives
                // the donate preference key.
                openActivity(SphereSettingActivity.class, pairs);
                break;

            case Keyboard.KEYCODE_RATE:
                goToPage(R.string.rate_url);
                break;

            case Keyboard.KEYCODE_SETTINGS:
                openActivity(SphereSettingActivity.class);
                break;

            case Keyboard.KEYCODE_HELP:
                openHelp();
                break;

            case Keyboard.KEYCODE_ABOUT:
                goToPage(R.string.about_url);
                break;

            // A key with no action is consumed without effect.
            case Keyboard.KEYCODE_EMPTY:
                break;

            case Keyboard.KEYCODE_MENU_KEYBOARD:
                changeLanguageOrSettings();
                break;

            case Keyboard.KEYCODE_CHAR_KEYBOARD:
                setCurrentCharacterKeyboard();
                break;

            // The symbol key and the number key both lead to the same numeric keyboard.
            case Keyboard.KEYCODE_SYMBOL_KEYBOARD:
            case Keyboard.KEYCODE_NUMBER_KEYBOARD:
                setCurrentNumberKeyboard();
                break;

            case Keyboard.KEYCODE_SHIFT_LOCK:
                onLockShift();
                break;

            case Keyboard.KEYCODE_ALT:
                onAlt();
                break;

            case Keyboard.KEYCODE_DELETE:
                keyDownUp(KeyEvent.KEYCODE_DEL);
                break;

            case Keyboard.KEYCODE_DONE:
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;

            case Keyboard.KEYCODE_CANCEL:
                keyDownUp(KeyEvent.KEYCODE_BACK);
                break;

            case Keyboard.KEYCODE_SHIFT:
                onShift(false);
                break;

            default:
                // Обработка вывода символа на экран
                if(primaryCode > 0)
                {
                    // Символы вне базовой плоскости Unicode (например, emoji) вводятся как текст
                    if(Character.isSupplementaryCodePoint(primaryCode))
                    {
                        String chars = String.valueOf(Character.toChars(primaryCode));
                        commitText(chars);
                    }
                    else
                    {
                        // A letter first updates the prediction statistics with the two characters
                        // before the cursor and is then sent, so the statistics see the context
                        // before the letter is inserted.
                        InputConnection ic = getCurrentInputConnection();
                        if(Character.isLetter(primaryCode))
                        {
                            increasePressesAfter(ic, Character.toChars(primaryCode)[0]);
                        }

                        // sendKeyChar receives the code cut to 16 bits, which is exact here
                        // because supplementary code points took the other branch.
                        sendKeyChar((char) primaryCode);

                        // A one-shot shift is cleared after a character; the keyboard and display
                        // are refreshed only when ShiftKeeper reports a change.
                        if(ShiftKeeper.resetShift())
                        {
                            mInputView.getKeyboard().updateShiftState();
                            mInputView.repaint();
                        }

                        // The same connection is used to re-evaluate auto-caps, so the shift state
                        // follows the editor's caps mode at the new cursor position.
                        detectAutoCaps(ic);
                    }
                }
                break;
        }
    }

    private void openActivity(Class<?> class_)
    {
        openActivity(class_, null);
    }

    /**
     * A service has no activity task, so FLAG_ACTIVITY_NEW_TASK is required; SINGLE_TOP reuses the
     * activity if it is already on top. An extra with a null value removes that key instead of
     * adding it.
     */
    private void openActivity(Class<?> class_, Iterable<Pair<String, String>> extras)
    {
        final Intent intent = new Intent(getBaseContext(), class_);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null)
        {
            for (Pair<String, String> extra : extras)
            {
                if (extra.second == null) {
                    intent.removeExtra(extra.first);
                }
                else {
                    intent.putExtra(extra.first, extra.second);
                }
            }
        }
        getApplication().startActivity(intent);
    }

    private boolean goToPage(int resId)
    {
        String url = getResources().getString(resId);
        return goToPage(url);
    }

    /**
     * Returns false and starts nothing when the url is empty; otherwise opens the url with
     * ACTION_VIEW in a new task.
     */
    private boolean goToPage(String url)
    {
        boolean result = false;
        if(! TextUtils.isEmpty(url))
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(i);
            result = true;
        }
        return result;
    }

    private void openHelp()
    {
        openHelpDialog();
    }

	// Открыть мануал по кнопке
	private void openHelpDialog()
	{
		// Replaces any showing dialog with a new one. A dialog created from a service has no
		// window token, so it is attached to the keyboard view's window as an attached application
		// dialog; mInputView must therefore already be shown in a window.
		if((helpDialog != null) && helpDialog.isShowing())
		{
			helpDialog.dismiss();
			helpDialog = null;
		}
		helpDialog = new HelpDialog(getBaseContext(), R.style.HelpDialogTheme);
		
		Window window = helpDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = mInputView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		helpDialog.show();
	}

    /**
     * Runs once per service instance: the flag is set whether or not the setting asks for the
     * hint, so a later start of the view never schedules it.
     */
    private void showStartupHint()
	{
		if(!startupHintShowed)
		{
			boolean show = Settings.loadBooleanParam(this, R.string.param_show_startup_hint, 
				getResources().getBoolean(R.bool.show_startup_hint_default));
			if(show)
			{
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_OPEN_HELP_DIALOG), OPEN_HELP_DELAY);
	        }
			startupHintShowed = true;
		}
	}

    /**
     * Calls adWatch only when both Trial checks return false and a view exists; updateRemind then
     * records that it was shown, which limits it to the reminder schedule Trial keeps.
     */
    private void showStartupAd()
	{
        boolean trial = Trial.isTrial(this);
        boolean remind = Trial.isTodayRemind(this);
        if (!trial && !remind && mInputView != null) {
            mInputView.adWatch();
            Trial.updateRemind(this);
        }
	}

    /**
     * Advances ShiftKeeper's shift state and redraws only when that state changed; currentKeyboard
     * must be set, which holds once any keyboard was applied.
     */
    private void onShift(boolean longPress)
    {
        // TODO: Больше вариантов - 0 default - для текущей, 1 нажатие - что-то и 2 что-то

        boolean changeResult = ShiftKeeper.updateShiftState();
        if(changeResult)
        {
            currentKeyboard.updateShiftState();
            mInputView.repaint();
        }
    }

    /**
     * Works like onShift, for the locked shift state.
     */
    private void onLockShift()
    {
        boolean changeResult = ShiftKeeper.updateShiftLockState();
        if(changeResult)
        {
            currentKeyboard.updateShiftState();
            mInputView.repaint();
        }
    }

    @Override
    public void onText(CharSequence text)
    {
        commitText(text);
    }

    /**
     * Commits the text as one batch edit, with cursor position 1 placing the cursor after the
     * text. The first character is recorded for prediction before the commit, so its context is
     * the text before it; for an emoji passed from onKey that character is the high surrogate.
     * Exceptions from the editor are logged, and the shift and caps updates still run.
     */
    private void commitText(CharSequence text)
    {
        if (text != null) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                if (! TextUtils.isEmpty(text)) {
                    // Статистика для автоматического прогноза
                    // Сохранить вероятности за два предыдущих символа (контекста)
                    increasePressesAfter(ic, text.charAt(0));
                }
                try
                {
                    ic.beginBatchEdit();
                    ic.commitText(text, 1);
                    ic.endBatchEdit();
                }
                catch (Exception ex)
                {
                    Logger.error(ex, ex);
                }

                if(ShiftKeeper.resetShift())
                {
                    mInputView.getKeyboard().updateShiftState();
                    mInputView.repaint();
                }

                detectAutoCaps(ic);
            }
        }
    }

    /**
     * Records that forChar was typed after up to two preceding characters; lastChars is null when
     * ic is null and can be shorter near the start of the field.
     */
    private void increasePressesAfter(InputConnection ic, char forChar)
    {
        String lastChars = getLastChars(ic, 2);
        if (predictionTable != null) {
            predictionTable.increasePressesAfter(lastChars, forChar);
        }
    }

    @Override
	public void swipeLeft()
	{
		// A left swipe deletes one character backward as a DEL key event.
		keyDownUp(KeyEvent.KEYCODE_DEL);
	}

	@Override
	public void swipeRight()
	{
		sendKeyChar(' ');
        // converting letter i to letter I (only versus one space gap)
        String lastChars = getLastChars(3);
        // The space is committed as text, which the editor applies before the read below; a key
        // event would reach it only later. The space typed after a lone lowercase i is therefore
        // part of the three characters checked.
        if (!TextUtils.isEmpty(lastChars) && lastChars.equals(" i ")) {
            try {
                InputConnection ic = getCurrentInputConnection();
                // Removes the three characters just read and writes them back with a capital
                // letter, in that order, so the cursor ends after the new space.
                ic.deleteSurroundingText(3 , 0);
                ic.beginBatchEdit();
                ic.commitText(" I ", 1);
                ic.endBatchEdit();
            } catch (Exception e) {
                Logger.error(e.getMessage(), e);
            }
        }
	}

	@Override
	public void swipeDown(int primaryCode, int[] codes) {
		switch (primaryCode) {
            case Keyboard.KEYCODE_LANGUAGE_BACK:
                changeLanguageOrSettings(true);
                break;
            default:
                onAlt();
                break;

            case Keyboard.KEYCODE_LANGUAGE: changeLanguageOrSettings(); break;

            case Keyboard.KEYCODE_MENU_KEYBOARD: changeLanguageOrSettings(); break;
        }
	}

    @Override
    public void switchKeyboard(short keyboardType) {
        short curType = currentKeyboard.getType();
        if (keyboardType != curType) {
            setKeyboardType(keyboardType);
        }
    }

    /**
     * The character keyboard switches to numeric, and every other type, numeric or emoji, returns
     * to the character keyboard. Shift is cleared first so it does not carry over.
     */
    private void onAlt()
	{
        short type = currentKeyboard.getType();

        ShiftKeeper.clean();
        switch(type)
        {
            case Keyboard.KEYBOARD_TYPE_CHAR: setCurrentNumberKeyboard(); break;
            default: setCurrentCharacterKeyboard(); break;
        }

        detectAutoCaps();
	}

	/**
	 * The first argument tells ShiftKeeper whether the character keyboard is shown, and the second
	 * whether this keyboard allows shift lock; the view is repainted only when the state changed.
	 */
	@Override
	public void swipeUp() {
        // Shift
        if(ShiftKeeper.changeShift(currentKeyboard.getType() == Keyboard.KEYBOARD_TYPE_CHAR, currentKeyboard.supportsShiftLock))
        {
            mInputView.repaint();
        }
	}

    /**
     * Maps each keyboard type to the xml layout with the matching name and applies it. The numeric
     * type uses the language's numeric layout, and any type not listed, including the character
     * type, gives the current language's character keyboard. Shift is cleared before the switch
     * and auto-caps is re-evaluated after it.
     */
    private void setKeyboardType(short keyboardType) {
        ShiftKeeper.clean();
        switch(keyboardType) {
            case Keyboard.KEYBOARD_TYPE_NUMBER: setCurrentNumberKeyboard(); break;

            case Keyboard.KEYBOARD_TYPE_EMOTICONS_SYMBOLS_1: setCurrentKeyboard(getKeyboard("emoticons_symbols_1", Keyboard.KEYBOARD_TYPE_EMOTICONS_SYMBOLS_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOTICONS_SYMBOLS_2: setCurrentKeyboard(getKeyboard("emoticons_symbols_2", Keyboard.KEYBOARD_TYPE_EMOTICONS_SYMBOLS_2)); break;

            case Keyboard.KEYBOARD_TYPE_EMOTICONS_SIMPLE_1: setCurrentKeyboard(getKeyboard("emoticons_simple_1", Keyboard.KEYBOARD_TYPE_EMOTICONS_SIMPLE_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOTICONS_SIMPLE_2: setCurrentKeyboard(getKeyboard("emoticons_simple_2", Keyboard.KEYBOARD_TYPE_EMOTICONS_SIMPLE_2)); break;

            case Keyboard.KEYBOARD_TYPE_EMOJI_SMILE_1: setCurrentKeyboard(getKeyboard("emoji_smile_1", Keyboard.KEYBOARD_TYPE_EMOJI_SMILE_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_SMILE_2: setCurrentKeyboard(getKeyboard("emoji_smile_2", Keyboard.KEYBOARD_TYPE_EMOJI_SMILE_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ANIMALS_1: setCurrentKeyboard(getKeyboard("emoji_animals_1", Keyboard.KEYBOARD_TYPE_EMOJI_ANIMALS_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ANIMALS_2: setCurrentKeyboard(getKeyboard("emoji_animals_2", Keyboard.KEYBOARD_TYPE_EMOJI_ANIMALS_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_1: setCurrentKeyboard(getKeyboard("emoji_artifacts_1", Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_2: setCurrentKeyboard(getKeyboard("emoji_artifacts_2", Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_3: setCurrentKeyboard(getKeyboard("emoji_artifacts_3", Keyboard.KEYBOARD_TYPE_EMOJI_ARTIFACTS_3)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_HOLIDAY_1: setCurrentKeyboard(getKeyboard("emoji_holiday_1", Keyboard.KEYBOARD_TYPE_EMOJI_HOLIDAY_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_HOLIDAY_2: setCurrentKeyboard(getKeyboard("emoji_holiday_2", Keyboard.KEYBOARD_TYPE_EMOJI_HOLIDAY_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_FOOD_1: setCurrentKeyboard(getKeyboard("emoji_food_1", Keyboard.KEYBOARD_TYPE_EMOJI_FOOD_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_FOOD_2: setCurrentKeyboard(getKeyboard("emoji_food_2", Keyboard.KEYBOARD_TYPE_EMOJI_FOOD_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_HUMAN_1: setCurrentKeyboard(getKeyboard("emoji_human_1", Keyboard.KEYBOARD_TYPE_EMOJI_HUMAN_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_HUMAN_2: setCurrentKeyboard(getKeyboard("emoji_human_2", Keyboard.KEYBOARD_TYPE_EMOJI_HUMAN_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_1: setCurrentKeyboard(getKeyboard("emoji_nature_1", Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_2: setCurrentKeyboard(getKeyboard("emoji_nature_2", Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_3: setCurrentKeyboard(getKeyboard("emoji_nature_3", Keyboard.KEYBOARD_TYPE_EMOJI_NATURE_3)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_STUFF_1: setCurrentKeyboard(getKeyboard("emoji_stuff_1", Keyboard.KEYBOARD_TYPE_EMOJI_STUFF_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_STUFF_2: setCurrentKeyboard(getKeyboard("emoji_stuff_2", Keyboard.KEYBOARD_TYPE_EMOJI_STUFF_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_1: setCurrentKeyboard(getKeyboard("emoji_symbols_1", Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_2: setCurrentKeyboard(getKeyboard("emoji_symbols_2", Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_3: setCurrentKeyboard(getKeyboard("emoji_symbols_3", Keyboard.KEYBOARD_TYPE_EMOJI_SYMBOLS_3)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ICON_1: setCurrentKeyboard(getKeyboard("emoji_icon_1", Keyboard.KEYBOARD_TYPE_EMOJI_ICON_1)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ICON_2: setCurrentKeyboard(getKeyboard("emoji_icon_2", Keyboard.KEYBOARD_TYPE_EMOJI_ICON_2)); break;
            case Keyboard.KEYBOARD_TYPE_EMOJI_ICON_3: setCurrentKeyboard(getKeyboard("emoji_icon_3", Keyboard.KEYBOARD_TYPE_EMOJI_ICON_3)); break;

            default: setCurrentCharacterKeyboard(); break;
        }
        detectAutoCaps();
    }

	// Выбор категории смайликов
    private void setEmojiKeyboard(int category) {
        // The page cursor returns to 0 even when the category is out of range; in that case the
        // stored category and the shown keyboard stay unchanged.
        emojiKeyboardCursor = 0;

        if (category >= 0 && category < emojiCategories.size()) {
            emojiCategory = category;
            short[] keyboardForCategory = emojiCategories.get(emojiCategory);
            short emojiKeyboardType = keyboardForCategory[emojiKeyboardCursor];
            setKeyboardType(emojiKeyboardType);
        }
    }

	// Переключение по типам раскладки смайликов внутри категории
    private void setNextEmojiKeyboard() {
        // Advances within the current category and wraps from the last page to the first; in a
        // three-page category, cursor 2 becomes 3 and wraps to 0.
        emojiKeyboardCursor++;

        short[] keyboardForCategory = emojiCategories.get(emojiCategory);
        if (emojiKeyboardCursor < 0 || emojiKeyboardCursor >= keyboardForCategory.length) {
            emojiKeyboardCursor = 0;
        }

        short emojiKeyboardType = keyboardForCategory[emojiKeyboardCursor];
        setKeyboardType(emojiKeyboardType);
    }

    /**
     * Steps back and wraps from the first page to the last; from cursor 0 in a three-page category
     * it becomes -1 and is set to 2.
     */
    private void setPreviousEmojiKeyboard() {
        emojiKeyboardCursor--;

        short[] keyboardForCategory = emojiCategories.get(emojiCategory);
        if (emojiKeyboardCursor < 0 || emojiKeyboardCursor >= keyboardForCategory.length) {
            emojiKeyboardCursor = keyboardForCategory.length - 1;
        }

        short emojiKeyboardType = keyboardForCategory[emojiKeyboardCursor];
        setKeyboardType(emojiKeyboardType);
    }

	// Долгое нажатие (Вызывается не для всех? Выборочно?)
    @Override
    public boolean onLongPress(int primaryCode, int[] keyCodes)
    {
        // The return value tells the view whether the long press was consumed: true for delete
        // and, through the default branch, for space. Other keys in the default branch are handled
        // as an ordinary press through onKey.
        boolean handled;
        switch (primaryCode)
        {
            // On a long press the menu key opens settings directly instead of cycling languages.
            case Keyboard.KEYCODE_MENU_KEYBOARD:
                handled = false;
                openActivity(SphereSettingActivity.class);
                break;

            // Long presses on alt and shift swap their roles: alt changes the shift state, and
            // shift changes the keyboard.
            case Keyboard.KEYCODE_ALT:
                handled = false;
                onShift(false);
                break;

            case Keyboard.KEYCODE_DELETE:
                handled = true;
                removePreviousWord();
                break;

            case Keyboard.KEYCODE_SHIFT:
                handled = false;
                onAlt();
                break;

            default:
                onKey(primaryCode, keyCodes);
                handled = primaryCode == Keyboard.KEYCODE_SPACE;
                break;
        }
	    return handled;
    }

	/**
	 * Reads from the current connection; the overload describes null handling.
	 */
	@Override
	public String getLastChars(int count)
	{
        InputConnection ic = getCurrentInputConnection();
		return getLastChars(ic, count);
	}

    /**
     * Returns null when there is no connection and an empty string when the editor returns no
     * text, so callers must tell the two apart; otherwise it returns at most count characters
     * before the cursor.
     */
    public String getLastChars(InputConnection ic, int count)
    {
        String textBeforeCursor = null;
        if (ic != null)
        {
            CharSequence s = ic.getTextBeforeCursor(count, 0);
            if (s == null) {
                s = "";
            }
            textBeforeCursor = s.toString();
        }
        return textBeforeCursor;
    }

	private void detectAutoCaps()
    {
        detectAutoCaps(getCurrentInputConnection());
    }

    /**
     * Does nothing without a connection, with auto-caps disabled in settings, or before any
     * keyboard exists. On a keyboard without auto-caps support the automatic shift is cleared;
     * otherwise the editor's caps mode at the cursor for contentType decides it, with nonzero
     * meaning capitalize. The keyboard and view are refreshed only when ShiftKeeper reports a
     * change.
     */
    private void detectAutoCaps(InputConnection ic)
    {
        if(ic != null)
        {
            if (mAutoCapsEnabled && currentKeyboard != null)
            {
                boolean changeResult = false;

                if (!currentKeyboard.supportsAutoCaps)
                {
                    changeResult = ShiftKeeper.resetAutoCaps();
                }
                else
                {
                    int capsMode = ic.getCursorCapsMode(contentType);
                    changeResult = ShiftKeeper.setAutoCaps(capsMode != 0);
                }

                if(changeResult)
                {
                    currentKeyboard.updateShiftState();
                    if(mInputView != null)
                    {
                        mInputView.repaint();
                    }
                }
            }
        }
	}

	private void keyDownUp(int keyEventCode)
	{
        InputConnection ic = getCurrentInputConnection();
		keyDownUp(ic, keyEventCode);
	}

    /**
     * Sends a down event and an up event inside one batch edit so the editor handles them
     * together, then re-evaluates auto-caps.
     */
    private void keyDownUp(InputConnection ic, int keyEventCode)
    {
        if(ic != null)
        {
            ic.beginBatchEdit();
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
            ic.endBatchEdit();

            detectAutoCaps(ic);
        }
    }
	
	/**
	 * With a selection present, DEL removes it first. Then up to 32767 characters before the
	 * cursor are read, and everything from the index Helper.lastIndexOfAny returns up to the
	 * cursor is deleted, separator included; an index of 0 or below deletes all the text read. For
	 * example, if it returns 5 for "hello world" (11 chars), the 6 characters " world" are
	 * deleted.
	 */
	private void removePreviousWord()
	{
		InputConnection ic = getCurrentInputConnection();
        if(ic != null)
        {
            if (mSelEnd != mSelStart) {
                keyDownUp(ic, KeyEvent.KEYCODE_DEL);
            }
            CharSequence inputedText = ic.getTextBeforeCursor(32767, 0);
            if (!TextUtils.isEmpty(inputedText))
            {
                int charsForDelete = inputedText.length();
                int separatorIndex = Helper.lastIndexOfAny(inputedText, mWordSeparators); // TODO: Перепроверить при использовании списка разделителей
                if (separatorIndex > 0) {
                    charsForDelete -= separatorIndex;
                }
                if (charsForDelete > 0) {
                    ic.deleteSurroundingText(charsForDelete, 0);
                }
            }
            detectAutoCaps(ic);
        }
	}

    /**
     * Recomputes the window size, orientation and size limits from the current display; it runs
     * before every layout change because a rotation changes all of them.
     */
    private void updateWindowProperties()
	{
		// Вычисляем правильные размеры
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The status bar height comes from the platform's dimension resource when that resource
		// exists, else 0, and is subtracted from the display height.
		int statusBarHeight = resourceId <= 0 ? 0 : getResources().getDimensionPixelSize(resourceId);

		winManager.getDefaultDisplay().getMetrics(metrics);
		
		if(statusBarHeight < 0)
		{
			statusBarHeight = 0;
		}

		if(mm < 0)
		{
			mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, metrics);
		}

		if(pt < 0)
		{
			pt = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1f, metrics);
		}
		
		mPortrait = metrics.heightPixels >= metrics.widthPixels;
		
		mWindowWidth = metrics.widthPixels;
		mWindowHeight = metrics.heightPixels - statusBarHeight;

		mMaxWidth = mWindowWidth - hPadding;

		if(mPortrait)
		{
			// Portrait: the keyboard may take up to two thirds of the window height. Its minimum
			// width is the smaller of half the window and 35 mm, and its minimum height is half of
			// that; for example, a 1080 px window where 35 mm is 500 px gives a minimum of 500 by
			// 250.
			mMaxHeight = mWindowHeight * 2 / 3 - vPadding;
			mMinWidth = (int) Math.min(mWindowWidth / 2, 35.0F * mm);
			mMinHeight = mMinWidth / 2;
		}
		else
		{
			// Landscape: the keyboard may take up to three quarters of the height. Its minimum
			// height is the smaller of a third of the window and 25 mm, and its minimum width is
			// twice that.
			mMaxHeight = mWindowHeight * 3 / 4 - vPadding;
			mMinHeight = (int) Math.min(mWindowHeight / 3, 25.0F * mm);
			mMinWidth = mMinHeight * 2;
		}
	}

	/**
	 * Clears drag-only state; called from clear and when input finishes.
	 */
	private void resetTemporaryStatuses()
	{
		mLayoutIsUpdating = false;
		mDeferedMoveY = 0;
	}
	
	/**
	 * Applies a keyboard: it reloads the appearance settings, builds the drawables and sizes the
	 * keyboard within the window limits, then updateKeyboard installs it in the view. Any
	 * exception is logged and swallowed; currentKeyboard is replaced before sizing, so a failure
	 * after that point still leaves the new keyboard current. mInputView must be set because the
	 * default desired width reads its padding.
	 */
	private void setCurrentKeyboard(Keyboard keyboard)
	{
		try
		{
			Resources res = getResources();
			
			updateWindowProperties();
			
			float scale = Settings.loadFloatParam(this, R.string.param_key_image_size, res.getInteger(R.integer.default_key_image_size));
            float textSize = Settings.loadFloatParam(this, R.string.param_text_size, res.getInteger(R.integer.default_text_size));
            float altTextSize = Settings.loadFloatParam(this, R.string.param_alt_text_size, res.getInteger(R.integer.default_alt_text_size));

            // Only character keyboards scale the text size by the current language's factor.
            if(keyboard.getType() == Keyboard.KEYBOARD_TYPE_CHAR)
			{
				Language curLang = LanguageManager.getLanguage(this);
				textSize = curLang.getFactoredFontSize(textSize);
			}

			short fontName = (short)Settings.loadIntParam(this, R.string.param_font_name);
			int fontColor = Settings.loadColorParam(this, R.string.param_font_color, res.getColor(R.color.default_font_color));
			int fontEvenColor = Settings.loadColorParam(this, R.string.param_even_font_color, fontColor);
			// A stored zero colour means unset, so even keys fall back to the normal font colour.
			if(fontEvenColor == 0)
			{
				fontEvenColor = fontColor;
			}
			int fontAltColor = Settings.loadColorParam(this, R.string.param_alt_font_color, 0);
			int fontAltEvenColor = Settings.loadColorParam(this, R.string.param_alt_even_font_color, fontAltColor);
			// The alt even colour is derived before the alt colour gets its own fallback. It takes
			// the stored alt colour when that is nonzero; otherwise ColorHelper.mix combines the
			// even font colour with the zero value at weights 10 and 1. A zero alt colour is then
			// derived the same way from the normal font colour.
			if(fontAltEvenColor == 0)
			{
				fontAltEvenColor = fontAltColor != 0 ? fontAltColor : ColorHelper.mix(fontEvenColor, 10.0F, fontAltEvenColor, 1.0F);
			}
			if(fontAltColor == 0)
			{
				fontAltColor = ColorHelper.mix(fontColor, 10.0F, fontAltColor, 1.0F);
			}

            int keyColor = Settings.loadColorParam(this, R.string.param_key_color, res.getColor(R.color.key_background_color_s));
			int keyEvenColor = Settings.loadColorParam(this, R.string.param_even_key_color, keyColor);
			if(keyEvenColor == 0)
			{
				keyEvenColor = keyColor;
			}
			boolean fillKeys = Settings.loadBooleanParam(this, R.string.param_fill_key, res.getBoolean(R.bool.fill_key_default));
			int backgroundColor = Settings.loadColorParam(this, R.string.param_background_color, res.getColor(R.color.background_color_s));
            // The pressed colour is derived from the midpoint of the two key colours laid over the
            // background.
            int keyColorPressed = getColorPressed(ColorHelper.middle(keyColor, keyEvenColor), backgroundColor);
			float labelOffsetX = Settings.loadFloatParam(this, R.string.param_label_offset_x, res.getInteger(R.integer.default_offset_x));
			float labelOffsetY = Settings.loadFloatParam(this, R.string.param_label_offset_y, res.getInteger(R.integer.default_offset_y));
			float altLabelOffsetX = Settings.loadFloatParam(this, R.string.param_alt_label_offset_x, res.getInteger(R.integer.default_alt_offset_x));
			float altLabelOffsetY = Settings.loadFloatParam(this, R.string.param_alt_label_offset_y, res.getInteger(R.integer.default_alt_offset_y));
			mFontSetting.update(textSize, altTextSize, labelOffsetX, labelOffsetY, altLabelOffsetX, altLabelOffsetY, fontName, fontColor, fontEvenColor);
			mFontSetting.setAltColor(fontAltColor);
			mFontSetting.setAltEvenColor(fontAltEvenColor);

            boolean mountainView = Settings.loadBooleanParam(this, R.string.param_mountain_view, res.getBoolean(R.bool.mountain_view_default));
			boolean showUppercaseLabels = Settings.loadBooleanParam(this, R.string.param_uppercase_labels, res.getBoolean(R.bool.uppercase_labels_default));
			mAutoCapsEnabled = Settings.loadBooleanParam(this, R.string.param_auto_caps, res.getBoolean(R.bool.auto_caps_default));
			
			mKeyBackgroundDrawable = new KeyBackgroundDrawable(keyColor, keyEvenColor, keyColorPressed, fillKeys);
			mBackgroundDrawable = new BackgroundDrawable(backgroundColor);
			
			int widthParamName = mPortrait ? R.string.param_vertical_width : R.string.param_horizontal_width;
			int heightParamName = mPortrait ? R.string.param_vertical_height : R.string.param_horizontal_height;
		    // Without a saved width, the keyboard fills the window minus the view's current
		    // padding; a saved height of 0 leaves the height to updateKeyboardSize.
		    int desiredWidth = Settings.loadIntParam(this, widthParamName, mWindowWidth - mInputView.getPaddingLeft() - mInputView.getPaddingRight());
			int desiredHeight = Settings.loadIntParam(this, heightParamName, 0);

			currentKeyboard = keyboard;
			currentKeyboard.updateKeyboardSize(mMaxWidth, mMaxHeight, mMinWidth, mMinHeight, desiredWidth, desiredHeight, scale, mFontSetting,
                    mKeyBackgroundDrawable, mBackgroundDrawable, mountainView);
			
			currentKeyboard.showUppercaseLabels = showUppercaseLabels;

            // Shift state starts over for each keyboard that is applied.
            ShiftKeeper.initialize();
			currentKeyboard.setImeOptions(res, imeOptions);
	        
			updateKeyboard();
		}
		catch(Exception ex)
		{
			Logger.error(ex, ex);
		}
	}

	/**
	 * Installs currentKeyboard in the view together with the touch and feedback settings, then
	 * places it docked or floating from the saved state and offsets for this orientation. The
	 * floating state is used only when floating is allowed, so a saved floating setting is ignored
	 * once the trial or API checks fail. The final updateLayout(0, 0, 0, 0) clamps and persists
	 * size and position without moving anything.
	 */
	private void updateKeyboard()
	{
        if (currentKeyboard == null) {
            currentKeyboard = getKeyboard(getLanguageKeyboardName(), Keyboard.KEYBOARD_TYPE_CHAR);
        }

		currentKeyboard.updateShiftState();

		if(mInputView != null)
		{
			Resources res = getResources();

			boolean hapticFeedbackEnabled = Settings.loadBooleanParam(this, R.string.param_haptic_feedback, res.getBoolean(R.bool.haptic_feedback_default));
	        boolean soundEffectsEnabled = Settings.loadBooleanParam(this, R.string.param_sound_effects, res.getBoolean(R.bool.sound_effects_default));
            boolean quickSymbols = Settings.loadBooleanParam(this, R.string.param_quick_symbols, res.getBoolean(R.bool.sound_quick_symbols_default));

			mFloatable = Settings.loadBooleanParam(this, R.string.param_floatable, res.getBoolean(R.bool.floatable_default));
			mResizable = Settings.loadBooleanParam(this, R.string.param_resizable, res.getBoolean(R.bool.resizable_default));

			boolean showDocked = true;
			if(isFloatingAllowed())
			{
				showDocked = Settings.loadBooleanParam(this, mPortrait ? R.string.param_vertical_docked : R.string.param_horizontal_docked, 
					true);
			}
			
			int flickTravel = Settings.loadIntParam(this, R.string.param_flick_min_travel, res.getInteger(R.integer.flick_min_travel_default));
			// The flick travel setting is in points and is converted to pixels with the pt factor.
			int flickMinTravel = (int) (flickTravel * pt);			
			
			mInputView.setMoveThreshold(5.0F * mm);
			mInputView.setHapticFeedbackEnabled(hapticFeedbackEnabled);
			mInputView.setSoundEffectsEnabled(soundEffectsEnabled);
            mInputView.setQuickSymbolsEnabled(quickSymbols);
			mInputView.setOnKeyboardActionListener(this);
			mInputView.setVisibility(View.VISIBLE);
			mInputView.setKeyboard(currentKeyboard);
			mInputView.mFlickXMinTravel = flickMinTravel;
			mInputView.mFlickYMinTravel = flickMinTravel;

			int offsetLeftParamName = mPortrait ? R.string.param_vertical_offset_left : R.string.param_horizontal_offset_left;
			int offsetTopParamName = mPortrait ? R.string.param_vertical_offset_top : R.string.param_horizontal_offset_top;

			// -1 means no saved offset; initializeLayout then centres the floating keyboard
			// vertically.
			int offsetLeft = Settings.loadIntParam(this, offsetLeftParamName, -1);
			int offsetTop = Settings.loadIntParam(this, offsetTopParamName, -1);

			int width = currentKeyboard.getWidth() + hPadding;
			int height = currentKeyboard.getHeight() + vPadding;
			initializeLayout(showDocked, offsetLeft, offsetTop, width, height);

			updateLayout(0, 0, 0, 0);
		}
	}

    /**
     * Lays the key colour over the background, then mixes the result 5 to 1 with white when dark
     * or with black when light, so a press shows against either. A colour with alpha up to 0x88
     * gets 20% more alpha; for example, 0x80 (128) becomes 153, and the largest such input, 136,
     * gives 163, still within a byte.
     */
    private static int getColorPressed(int keyColor, int backgroundColor) {
        int overlayedColor = ColorHelper.overlay(keyColor, backgroundColor);
        int resultColor = ColorHelper.isDark(overlayedColor)
                ? ColorHelper.mix(overlayedColor, 5f, Color.WHITE, 1f)
                : ColorHelper.mix(overlayedColor, 5f, Color.BLACK, 1f);
        int alpha = Color.alpha(resultColor);
        if (alpha <= 0x88) {
            resultColor = ColorHelper.setAlpha(resultColor, (int)(alpha * 1.2));
        }
        return resultColor;
    }

    /**
     * Returns the current language's layout when that language is among the enabled ones, else the
     * first enabled language's layout; with no enabled list the current language is used.
     * Languages are compared by reference.
     */
    private String getLanguageKeyboardName()
    {
        List<Language> actualLanguages = LanguageManager.actual(this);
        Language curLanguage = LanguageManager.getLanguage(this);
        String layoutName;
        if (Helper.isNotEmpty(actualLanguages)) {
            boolean actual = false;
            for (Language lang : actualLanguages) {
                if (curLanguage == lang) {
                    actual = true;
                    break;
                }
            }
            layoutName = actual ? curLanguage.layoutName : actualLanguages.get(0).layoutName;
        }
        else {
            layoutName = curLanguage.layoutName;
        }
        return layoutName;
    }

	private void setCurrentCharacterKeyboard()
    {
        String keyboardName = getLanguageKeyboardName();
        setCurrentKeyboard(getKeyboard(keyboardName, Keyboard.KEYBOARD_TYPE_CHAR));
	}

    /**
     * Uses the current language's numeric layout directly, without checking the enabled list as
     * the character keyboard does.
     */
    private void setCurrentNumberKeyboard()
    {
        Language language = LanguageManager.getLanguage(this);
        setCurrentKeyboard(getKeyboard(language.numericLayoutName, Keyboard.KEYBOARD_TYPE_NUMBER));
    }

	/**
	 * Refuses the drag when neither resizing nor floating is allowed. Otherwise it clears the
	 * buffers and restarts the 50 ms timer, so input in the first 50 ms is only buffered; it also
	 * makes a floating view semi-transparent and redraws all keys.
	 */
	@Override
	public boolean onStartUpdateLayout()
	{
		boolean result;
		if( ! isResizeAllowed() && ! isFloatingAllowed())
		{
			result = false;
		}
		else
		{
			mLayoutIsUpdating = true;
			mDeferedMoveY = 0;
            addHeightBuffer = 0;
            addWidthBuffer = 0;
            addBufferTime = System.currentTimeMillis();
			if( ! mDocked)
			{
				mInputView.setOutAlpha(0.85F);
			}
			mInputView.invalidateAllKeys();
			result = true;
		}
		return result;
	}

	/**
	 * Applies one drag step: it zeroes the parts that are not allowed, throttles resizing, resizes
	 * the keyboard within the window limits, repositions the view and persists size and offsets
	 * for the current orientation. Returns true when the applied size change or the move is
	 * nonzero, and false on failure or when the view has no layout params.
	 */
	@Override
	public boolean updateLayout(float addWidth, float addHeight, float moveX, float moveY)
	{
        boolean result;
		try
		{
            updateWindowProperties();

            boolean isDocked = mDocked;

            if (! isResizeAllowed())
            {
                addWidth = addHeight = 0;
            }

            if (! isFloatingAllowed())
            {
                moveX = moveY = 0;
            }

            addWidthBuffer += addWidth;
            addHeightBuffer += addHeight;

            // Изменения размера копятся и применяются не чаще раза в 50 мс
            long now = System.currentTimeMillis();
            // Deltas that arrive within 50 ms of the last applied resize are only added to the
            // buffers; after that the whole buffer is applied at once. For example, +10 px at 20
            // ms and +15 px at 60 ms give one +25 px step at 60 ms.
            if (now - addBufferTime < 50L)
            {
                addWidth = addHeight = 0;
            }
            else
            {
                addWidth = addWidthBuffer;
                addHeight = addHeightBuffer;
                addHeightBuffer = addWidthBuffer = 0;
                addBufferTime = now;
            }

            // Sizes before the resize, including padding, so the change actually applied can be
            // measured after updateKeyboardSize enforces its limits.
            int prevW = currentKeyboard.getWidth() + hPadding;
            int prevH = currentKeyboard.getHeight() + vPadding;

            float desiredWidth = Math.min(currentKeyboard.getWidth() + addWidth, mMaxWidth);
            float desiredHeight = Math.min(currentKeyboard.getHeight() + addHeight, mMaxHeight);
            float scale = Settings.loadFloatParam(this, R.string.param_key_image_size, 95.0F);

            currentKeyboard.updateKeyboardSize(mMaxWidth, mMaxHeight, mMinWidth, mMinHeight, desiredWidth, desiredHeight, scale, mFontSetting);

            ViewGroup.LayoutParams params = mInputView.getLayoutParams();
            if (params == null) {
                result = false;
            }
            else {
                int curW = currentKeyboard.getWidth() + hPadding;
                int curH = currentKeyboard.getHeight() + vPadding;
                // From here on, addWidth and addHeight hold the change really applied, which may
                // be smaller than requested after clamping.
                addWidth = curW - prevW;
                addHeight = curH - prevH;

                params.height = curH;

                ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) mContainerView.getLayoutParams();
                int x, y;
                if (isDocked)
                {
                    // Docked: the view spans the window, and the keyboard moves horizontally
                    // through its left padding, staying centred as it grows by taking half the
                    // width change from the left. For example, in a 1080 px window an 800 px
                    // keyboard at left padding 140 that grows to 900 gets left and right paddings
                    // of 90.
                    params.width = mWindowWidth;

                    // The clamp keeps the keyboard between the view's base left and right
                    // paddings.
                    int leftPadding = Helper.minMax(
                            (int) (mInputView.getPaddingLeft() - addWidth / 2.0f + moveX),
                            mInputViewPadding.left,
                            mWindowWidth - currentKeyboard.getWidth() - mInputViewPadding.right
                    );
                    int rightPadding = mWindowWidth - currentKeyboard.getWidth() - leftPadding;

                    mInputView.setPadding(
                            leftPadding,
                            mInputViewPadding.top,
                            rightPadding,
                            mInputViewPadding.bottom
                    );

                    // x is the offset beyond the base padding, the value initializeLayout adds
                    // back in the docked case; the container top places the view at the window
                    // bottom.
                    x = leftPadding - mInputViewPadding.left;
                    y = mWindowHeight - curH;

                    mDeferedMoveY = Math.max(0, mDeferedMoveY - moveY); // TODO: Зачем это тут?
                    if (cParams != null)
                    {
                        cParams.topMargin =  y;
                        cParams.leftMargin = 0;
                    }
                }
                else
                {
                    // Floating: the view is exactly the keyboard plus base padding, and the
                    // container margins position it.
                    params.width = curW;
                    mInputView.setPadding(
                            mInputViewPadding.left,
                            mInputViewPadding.top,
                            mInputViewPadding.right,
                            mInputViewPadding.bottom
                    );

                    // Positions start from the current margins; the saved offsets are used only
                    // when the container has no margin params.
                    int baseX, baseY;
                    if (cParams != null) {
                        baseX = cParams.leftMargin;
                        baseY = cParams.topMargin;
                    }
                    else {
                        int paramOX = mPortrait ? R.string.param_vertical_offset_left : R.string.param_horizontal_offset_left;
                        int paramOY = mPortrait ? R.string.param_vertical_offset_top : R.string.param_horizontal_offset_top;
                        baseX = Settings.loadIntParam(this, paramOX, 0);
                        baseY = Settings.loadIntParam(this, paramOY, 0);
                    }

                    // Growth stays centred by shifting half the change back, and the result is
                    // clamped so the whole view stays inside the window.
                    x = Helper.minMax((int)(baseX - addWidth / 2.0f + moveX), 0, mWindowWidth - curW);
                    y = Helper.minMax((int)(baseY - addHeight / 2.0f + moveY), 0, mWindowHeight - curH);

                    if (cParams != null)
                    {
                        mDeferedMoveY = Math.max(mDeferedMoveY + (baseY + moveY + curH - mWindowHeight), 0);
                        cParams.leftMargin = x;
                        cParams.topMargin = y;
                    }
                }

                if (cParams != null) {
                    mContainerView.setLayoutParams(cParams);
                }

                // Обновление интерфейса
                mInputView.setLayoutParams(params);

                int paramWidth = mPortrait ? R.string.param_vertical_width : R.string.param_horizontal_width;
                int paramHeight = mPortrait ? R.string.param_vertical_height : R.string.param_horizontal_height;
                int paramSizeHeight = mPortrait ? R.string.param_size_vertical_height : R.string.param_size_horizontal_height;

                // The keyboard size is stored for this orientation, and any size change also
                // resets the separate size-height setting to 0.
                Settings.persistIntParam(this, paramWidth, currentKeyboard.getWidth());
                Settings.persistIntParam(this, paramHeight, currentKeyboard.getHeight());
                if (prevW != curW || prevH != curH) {
                    Settings.persistIntParam(this, paramSizeHeight, 0);
                }

                int paramLeft = mPortrait ? R.string.param_vertical_offset_left : R.string.param_horizontal_offset_left;
                int paramTop = mPortrait ? R.string.param_vertical_offset_top : R.string.param_horizontal_offset_top;
                // The left offset is stored in both states, the top offset only when floating,
                // since the docked top is derived from the height.
                Settings.persistIntParam(this, paramLeft, x);
                if (! isDocked)
                {
                    Settings.persistIntParam(this, paramTop, y);
                }

                result = addHeight != 0 || addWidth != 0 || moveX != 0 || moveY != 0;
            }
        }
		catch(Throwable ex) // TODO: вообще лучше так не делать
		{
			Logger.error("updateLayout: failed", ex);
            result = false;
		}
		return result;
	}

	/**
	 * Ends the drag: the docked container is laid out again with the flag cleared, the view
	 * returns to full opacity and all keys are redrawn.
	 */
	@Override
	public void onFinishUpdateLayout()
	{
		mLayoutIsUpdating = false;
		mDeferedMoveY = 0;
		if(mDocked)
		{
			mContainerView.requestLayout();
		}
		mInputView.setOutAlpha(1.0f);
		mInputView.invalidateAllKeys();
	}

	// Переключение между закреплённой и плавающей клавиатурой
	@Override
	public boolean toggleDockedState()
	{
		return toggleDockedState( ! mDocked);
	}

	/**
	 * Changes state only when the container and view exist, the requested state differs and, for
	 * undocking, floating is allowed; returns whether it changed. On success the saved docked flag
	 * for this orientation is updated.
	 */
	public boolean toggleDockedState(boolean showDocked)
	{
		boolean result = false;
		if((mContainerView != null) && (mInputView != null) 
			&& (showDocked || isFloatingAllowed()) && (showDocked != mDocked))
		{
			updateWindowProperties();
			
			ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) mContainerView.getLayoutParams();
			int height = mInputView.getHeight();
			int oLeft, oTop, w;
			if(showDocked)
			{
				// Docking keeps the floating left margin as the horizontal offset inside the
				// full-width view.
				oLeft = cParams.leftMargin;
				w = mInputView.getWidth();
				oTop = 0;
			}
			else
			{
				// Undocking turns the docked left padding into the left margin and takes the saved
				// top offset, where -1 means centred.
				oLeft = mInputView.getPaddingLeft() - mInputViewPadding.left;
				int paramOTop = mPortrait ? R.string.param_vertical_offset_top : R.string.param_horizontal_offset_top;
				oTop = Settings.loadIntParam(this, paramOTop, -1);
				w = currentKeyboard.getWidth() + mInputViewPadding.left + mInputViewPadding.right;
			}
			initializeLayout(showDocked, oLeft, oTop, w, height);
			
			int paramDocked = mPortrait ? R.string.param_vertical_docked : R.string.param_horizontal_docked;
			Settings.persistBooleanParam(this, paramDocked, showDocked);
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Sets the container and view layout params for the requested state and records that state in
	 * mDocked; if either view lacks layout params, only mDocked changes. Offsets are capped so the
	 * keyboard ends inside the window, and a negative top centres it; for example, (1800 - 600) /
	 * 2 = 600.
	 */
	private void initializeLayout(boolean showDocked, int offsetLeft, int offsetTop, int width, int height)
	{
        // stateChanged is true only when the docked state changes; the view is then hidden while
        // its params are swapped and shown again afterwards.
        boolean stateChanged = mDocked ^ showDocked;
        mDocked = showDocked;

		ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) mContainerView.getLayoutParams();
		ViewGroup.LayoutParams params = mInputView.getLayoutParams();
		if((cParams != null) && (params != null))
		{
			if(offsetTop < 0)
			{
				offsetTop = (mWindowHeight - height) / 2;
			}
			offsetLeft = Math.min(offsetLeft, mWindowWidth - width);
			offsetTop = Math.min(offsetTop, mWindowHeight - height);

			if(stateChanged)
			{
				mInputView.setVisibility(View.INVISIBLE);
			}

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				// Before Honeycomb the keyboard is always a full-width view at the bottom;
				// floating cannot be reached there because isFloatingAllowed requires Honeycomb.
				cParams.leftMargin = 0;
				cParams.topMargin = 0;
				cParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				cParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mInputView.setPadding(mInputViewPadding);
				mContainerView.setGravity(Gravity.BOTTOM);
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		        params.height = height;
			}
			else if(showDocked)
			{
				// Docked: the container starts where the keyboard top must be, and the view spans
				// the window with padding that puts the keyboard at offsetLeft.
				cParams.leftMargin = 0;
				cParams.topMargin = mWindowHeight - height;
				cParams.width = mWindowWidth;
				cParams.height = mWindowHeight + mWindowHeight;

				mInputView.setPadding(
                        mInputViewPadding.left + offsetLeft, 
						mInputViewPadding.top, 
						mWindowWidth - width - offsetLeft + mInputViewPadding.right, 
						mInputViewPadding.bottom);

				params.width = mWindowWidth;
		        params.height = height;
				mContainerView.setGravity(Gravity.TOP);
			}
			else
			{
				// Floating: the container covers the window and its margins place the view.
				cParams.width = mWindowWidth;
				cParams.height = mWindowHeight;
				cParams.leftMargin = offsetLeft;
				cParams.topMargin = offsetTop;
				mInputView.setPadding(mInputViewPadding);
				params.width = width;
		        params.height = height;
				mContainerView.setGravity(Gravity.TOP);
			}

            // Update
			mContainerView.setLayoutParams(cParams);
			mInputView.setLayoutParams(params);
						
			// Показать клавиатуру
			if(stateChanged)
			{
				mInputView.setVisibility(View.VISIBLE);
			}

			// The docked state changes what onEvaluateFullscreenMode returns, so the mode is
			// evaluated again.
			updateFullscreenMode();
		}
	}

    // fires whenever cursor moves or word extended
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd)
    {
        // Auto-caps follows every cursor move, and the stored selection lets a long-press delete
        // remove a selection first.
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        detectAutoCaps();

        if (mInputView != null)
        {
            mInputView.repaint();
        }

        mSelStart = newSelStart;
        mSelEnd = newSelEnd;
    }

	private void changeLanguageOrSettings()
	{
		changeLanguageOrSettings(false);
	}

	/**
	 * Opens settings when the language did not change, which happens when no languages are
	 * enabled, or when only one is enabled and it is the current one.
	 */
	private void changeLanguageOrSettings(boolean back)
	{
		boolean changed = changeLanguage(back);
		if( ! changed)
		{
			openActivity(SphereSettingActivity.class);
		}
	}

	/**
	 * Picks the next or previous enabled language, wrapping at both ends. With [en, ru, de] and ru
	 * current, forward gives de and back gives en, and forward from de wraps to en; if the current
	 * language is not enabled (index -1), forward gives the first and back the last. The switch
	 * itself is posted to the handler, so it runs after the current key event.
	 */
	private boolean changeLanguage(boolean back)
	{
		boolean result = false;
		
		Language curLang = LanguageManager.getLanguage(this);
		List<Language> actualLang = LanguageManager.actual(this);

		if(Helper.isNotEmpty(actualLang))
		{
			int curPosition = actualLang.indexOf(curLang);
			if(actualLang.size() >= ACTUAL_LANGUAGE_COUNT || curPosition  < 0)
			{
                int langPosition = 0;
				if(back)
				{
					langPosition = curPosition <= 0 ? actualLang.size() - 1 : curPosition - 1;
				}
				else
				{
					langPosition = curPosition < actualLang.size() - 1 ? curPosition + 1 : 0;
				}
				
				Language lang = actualLang.get(langPosition);
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHANGE_LANGUAGE, lang));
				result = true;
			}		
		}
		return result;
	}
	
	/**
	 * Rebuilds the character keyboard when LanguageManager accepts the language; otherwise it only
	 * closes an open popup keyboard.
	 */
	public void changeLanguage(Language lang)
	{
        boolean result = LanguageManager.setLanguage(this, lang);
		if(result)
		{
			setCurrentCharacterKeyboard();
	        detectAutoCaps();
		}
		else
		{
			mInputView.dismissPopupKeyboard();
		}
	}

	/**
	 * Applies the current keyboard again so setCurrentKeyboard reloads colours and drawables;
	 * nothing happens before the input view exists, and failures are logged.
	 */
	@Override
	public void themeChange()
	{
		try
		{
			if(mInputView != null) // TODO: А есть ли обрабатывающий поток?
			{
                if (currentKeyboard == null) {
                    setCurrentCharacterKeyboard();
                }
                else {
                    setCurrentKeyboard(currentKeyboard); // TODO: Здесь типа не хватает смены фонов
                }
			}
		}
		catch(Exception ex)
		{
			Logger.error(ex, ex);
		}
	}

	/**
	 * Holds the service weakly so queued messages do not keep it alive, and drops messages that
	 * arrive after it was collected. MESSAGE_CHANGE_LANGUAGE carries the Language in obj.
	 */
	private static final class ImputMethodHandler extends Handler
	{
	    private WeakReference<SphereInputMethodService> mServiceReference;

	    public ImputMethodHandler(SphereInputMethodService service)
	    {
	    	mServiceReference = new WeakReference<SphereInputMethodService>(service);
	    }
	    
        @Override
        public void handleMessage(Message msg)
        {
        	SphereInputMethodService service = mServiceReference.get();
        	if(service != null)
        	{
	        	switch(msg.what)
	        	{
	        		case MESSAGE_OPEN_HELP_DIALOG:
	        	    {
	   	            	service.openHelpDialog();
	    	            break;
	        	    }
	
	        		case MESSAGE_CHANGE_LANGUAGE:
	        	    {
	                    Language lang = (Language) msg.obj;
	                    service.changeLanguage(lang);
	                    break;
	        	    }
	        	}
        	}
        }
	}

}
