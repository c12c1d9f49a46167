/*
 * Runs the editor for one text sticker: an edit text whose look is kept in step with a
 * TextItemData, plus a toolbar. The toolbar switches between the soft keyboard and three panels: a
 * font grid, a text color grid and a background color grid. Grid, seekbar and text listeners write
 * each change into textData and mirror it onto editText straight away. The "text_data" argument,
 * read in onCreateView, decides between starting a new centered text and loading an existing one,
 * so arguments must be set before the view is created. Pressing OK checks that real text was
 * entered and hands textData to the listener set through setConfirmListener.
 */
package com.fennolor.art.studio.text;

import static android.content.Context.INPUT_METHOD_SERVICE;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.widget.TextStickerEditText;

/**
 * When the user try to create or edit a TextView, the view will be change to this.
 **/

public class TextEditFragment extends Fragment {

    /**
     * Shared by both opacity seekbars, which it tells apart by view id. Progress is used directly
     * as an alpha value, so only 0 to 255 is applied; anything outside that range leaves the
     * colors unchanged.
     */
    class OpacityListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();
            if (id == R.id.seekbar_text_color_opacity) {
                // Set opacity for color
                // W/ vs. w/o opacity
                if (progress >= 0 && progress <= 0xFF) {
                    textData.paint.setAlpha(progress);
                    // paint.getColor() already includes the new alpha, so handing it to editText
                    // shows the faded text color immediately.
                    editText.setTextColor(textData.paint.getColor());
                }
            } else if (id == R.id.seekbar_text_background_color_opacity) {
                // Set opacity for background
                if (progress >= 0 && progress <= 0xFF) {
                    textData.setBackgroundAlpha(progress);
                    // The alpha is stored in textData first and the combined color is then read
                    // back, so editText always shows the value textData holds.
                    editText.setBackgroundColor(textData.getBackgroundColor());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    class TextColorClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position 0 of this grid is Color.WHITE, the default given to its adapter. The picked
            // value passes through textData.toTextColor, and the color that call returns is what
            // editText shows.
            int color = (int) colorGrid.getItemAtPosition(i);
            editText.setTextColor(textData.toTextColor(color));
        }
    }

    /**
     * Position 0 of the background grid is TextItemData.DEFAULT_BACKGROUND_COLOR. The color is
     * saved in textData before being read back for editText.
     */
    class BackgroundColorClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Set background color data
            textData.setBackgroundColor((Integer) bgColorGrid.getItemAtPosition(i));

            // Set color to text field in real-time
            editText.setBackgroundColor(textData.getBackgroundColor());
        }
    }

    /**
     * The grid position indexes FontList.fonts directly. If the typeface fails to load, editText
     * keeps its current face, but the font name is still saved into textData.
     */
    class FontClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Find font that user selected
            Typeface typeface = FontLoader.load(activity, FontList.fonts[i]);

            // Set font to text field
            if (typeface != null) {
                editText.setTypeface(typeface);
            }

            // Save to paint text
            textData.setFont(FontList.fonts[i], activity);
        }
    }

    class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // An emptied field stores "Preview Text", so textData.text is never empty after an
            // edit; the OK handler treats that placeholder as no input.
            String text = null;

            // Check if null text, the text will be set to default text
            if (charSequence.toString().compareToIgnoreCase("") == 0)
                text = "Preview Text";
            else
                text = charSequence.toString();

            textData.text = text;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    class EditTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // When user is edit text field, the toolbar/keyboard will appear
            if (MotionEvent.ACTION_UP == event.getAction()) {
                showTab(tabKeyboard);
            }

            // Returning false lets the edit text still handle the touch itself, so cursor
            // placement and focus keep working.
            return false;
        }
    }

    class ToolbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.text_lib_font) {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                showTab(tabFont);
            } else if (id == R.id.text_lib_keyboard) {
                showTab(tabKeyboard);

                // The keyboard tab first calls showTab, which hides all three panels, and then
                // forces the soft keyboard open.
                InputMethodManager lManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (id == R.id.text_lib_color) {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                showTab(tabColor);
            } else if (id == R.id.text_lib_bg_color) {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                showTab(tabBackground);
            } else if (id == R.id.text_lib_align) {
                // Change align
                alignment++;
                // After applyAlignment the field is always 0 to 2, so incrementing and taking
                // modulo 3 cycles left, center, right. From 2 it becomes 3, and 3 % 3 = 0 returns
                // to left.
                applyAlignment(alignment % 3);
            } else if (id == R.id.text_lib_ok) {
                // Default text
                final String defaultText = "Preview Text";
                // Get title
                String userText = textData.text;

                // If the text is still the default or empty, ask the user to enter text
                if (userText.compareToIgnoreCase(defaultText) == 0 || userText.length() == 0) {
                    // activity can be null here; it is then taken from getActivity().
                    if (activity == null) {
                        activity = getActivity();
                    }
                    // The check above ignores case, so a typed "preview text" also counts as no
                    // input. The toast is shown and nothing is sent to the listener.
                    Toast toast = Toast.makeText(activity, getString(R.string.canvas_text_enter_text), Toast.LENGTH_LONG);

                    // Get toast position
                    toast.setGravity(Gravity.CENTER,
                            toast.getXOffset() / 2,
                            toast.getYOffset() / 2);

                    // Show toast
                    toast.show();
                    return;
                }

                // If it doesn't have any text
                if (userText.length() == 0)
                    textData.text = defaultText;
                else
                    textData.text = userText;

                // The listener receives the fragment's own textData object. With no listener set,
                // OK only hides the keyboard.
                if (confirmListener != null) confirmListener.onConfirm(textData);

                InputMethodManager manager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    // Show keyboard right after first create
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keyboard requests run only when isVisible() is true.
        if (isVisible()) {
            // Runs only while the fragment is visible. It forces the keyboard open, then asks for
            // it on editText, which onCreateView has already assigned by this point in the
            // lifecycle.
            InputMethodManager lManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            lManager = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
            lManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view and wires every listener. The activity is cached first because the adapters,
     * FontLoader and input-method calls below all use it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Get the container of fragment
        View view = inflater.inflate(R.layout.fragment_canvas_texview, container, false);

        // Create activity
        activity = getActivity();

        /****************************************************
         *  Color/Background seekbar opacity action
         ****************************************************/
        // Set color opacity
        SeekBar opacityBar = view.findViewById(R.id.seekbar_text_color_opacity);
        opacityBar.setOnSeekBarChangeListener(opacityListener);

        // Set background opacity
        SeekBar bgOpacityBar = view.findViewById(R.id.seekbar_text_background_color_opacity);
        bgOpacityBar.setOnSeekBarChangeListener(opacityListener);

        /****************************************************
         *  Setting
         ****************************************************/
        keyboardButton = view.findViewById(R.id.text_lib_keyboard);
        fontButton = view.findViewById(R.id.text_lib_font);
        colorButton = view.findViewById(R.id.text_lib_color);
        bgColorButton = view.findViewById(R.id.text_lib_bg_color);
        alignButton = view.findViewById(R.id.text_lib_align);
        okButton = view.findViewById(R.id.text_lib_ok);

        // Set up toolbar
        toolbarButtons[0] = keyboardButton;
        // Only these four are stored, in the same order as the tab constants 0 to 3, so the align
        // and OK buttons are never highlighted.
        toolbarButtons[1] = fontButton;
        toolbarButtons[2] = colorButton;
        toolbarButtons[3] = bgColorButton;

        // When each buttons is clicked the action will be take place
        keyboardButton.setOnClickListener(toolbarClickListener);
        fontButton.setOnClickListener(toolbarClickListener);
        colorButton.setOnClickListener(toolbarClickListener);
        bgColorButton.setOnClickListener(toolbarClickListener);
        alignButton.setOnClickListener(toolbarClickListener);
        okButton.setOnClickListener(toolbarClickListener);

        /****************************************************
         *  Setting Edit text box
         ****************************************************/
        // Get edit text in layout
        editText = view.findViewById(R.id.text_lib_edittext);
        // Remove suggestion from appearing on keyboard
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_FILTER);

        // Edit mode
        Bundle args = getArguments();
        if (args != null) {
            TextItemData data = (TextItemData) args.getSerializable("text_data");
            // A null "text_data" means a new text. A fresh TextItemData at the default font size
            // is positioned on screen and copied into textData, and the field starts empty so the
            // placeholder is not typed over.
            if (data == null) {
                /********************************************************
                 * If user double click the text, this will show the initial text
                 *********************************************************/
                data = new TextItemData(activity.getResources().getDimension(R.dimen.myFontSize));
                /********************************************************
                 * Set text start point on center screen
                 *********************************************************/
                float widthScreen = getResources().getDisplayMetrics().widthPixels;
                float heightScreen = getResources().getDisplayMetrics().heightPixels;

                Rect textBound = new Rect();
                // Measures "Preview Text" (12 characters) to center it horizontally; width() / 2
                // is integer division. For a 1080 px screen and a 301 px bound: 301 / 2 = 150, so
                // x = 540 - 150 = 390. y is a third of the screen height, 640 on a 1920 px screen.
                data.paint.getTextBounds("Preview Text", 0, 12, textBound);
                data.x = widthScreen / 2f - textBound.width() / 2;
                data.y = heightScreen / 3f;

                // Default text setting
                editText.setText("");

                // The fragment edits its own TextItemData instance, filled by copyFrom, rather
                // than the object it was given.
                textData = new TextItemData();
                textData.copyFrom(data);
            } else {
                /********************************************************
                 * If user grab the exist text, get the custom text and setup
                 *********************************************************/
                // Set text setting and appear on edit text while keep previous setup
                textData = new TextItemData();
                textData.copyFrom(data);

                if (textData.text.equals("Preview Text") == false) // If not the default text, set it
                    editText.setText(textData.text, TextView.BufferType.EDITABLE);

                // Set align setting
                applyAlignment(AlignmentUtil.alignmentOf(textData.paint));

                // Set text color, but keep the alpha color
                editText.setTextColor(textData.paint.getColor());

                // Set text, again leaving the default text out
                if (!textData.text.equals("Preview Text"))
                    editText.setText(textData.text);

                // Set font
                if (textData.getFontName() != null) {
                    // Re-applies the saved font name through setFont, then loads the same face for
                    // editText. A null typeface leaves editText's current face unchanged.
                    textData.setFont(textData.getFontName(), activity);

                    Typeface typeface = FontLoader.load(activity, textData.getFontName());
                    if (typeface != null)
                        editText.setTypeface(typeface);
                }

                // Set seekbar opacity
                bgOpacityBar.setProgress(textData.getBackgroundAlpha());
                // opacityListener is already attached to both bars, and SeekBar calls it for
                // programmatic changes too. Whenever these values differ from a bar's current
                // progress, the alphas are re-applied to textData and editText.
                opacityBar.setProgress(textData.paint.getAlpha());

                // Set background color opacity for text
                editText.setBackgroundColor(textData.getBackgroundColor());
            }
        }

        // showTab hides and shows these containers, not the grids inside them, for the two color
        // tabs.
        colorContainer = view.findViewById(R.id.gridViewColorContainer);
        bgColorContainer = view.findViewById(R.id.gridViewBackgroundColorContainer);

        // Provide adapter for font type
        // Get font grid id
        fontGrid = view.findViewById(R.id.gridview_font);
        // Set up adapter
        fontAdapter = new FontAdapter(activity, R.layout.item_row_text_sticker, FontList.fonts);
        // Set up adapter to item click
        fontGrid.setAdapter(fontAdapter);
        // FontClickListener indexes FontList.fonts by grid position, the same array this adapter
        // was built from.
        fontGrid.setOnItemClickListener(new FontClickListener());

        /****************************************************
         * Resize the text container to the keyboard height
         ****************************************************/
        final RelativeLayout textContainer = view.findViewById(R.id.text_lib_container); // Where the edit text boxed is
        final RelativeLayout mainLayout = view.findViewById(R.id.text_lib_main_layout); // Where the toolbar is

        // Fires on every layout pass. The keyboard height is the main layout's height minus the
        // visible window frame's height; for example, 1920 - (1100 - 0) = 820. Only a result above
        // 150 px resizes the text container to that height.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Get mainlayout height
                int mainLayHeight = mainLayout.getHeight();

                // Get display rectangular
                Rect r = new Rect();
                mainLayout.getWindowVisibleDisplayFrame(r);

                // Get keyboard height
                int keyboardHeight = mainLayHeight - (r.bottom - r.top);

                if (keyboardHeight > 150) {
                    ViewGroup.LayoutParams params = textContainer.getLayoutParams();
                    // Only apply if different
                    if (params.height != keyboardHeight) {
                        // requestLayout causes another layout pass, which fires this listener
                        // again. The inequality check stops it from requesting layouts without
                        // end.
                        params.height = keyboardHeight;
                        textContainer.requestLayout();
                    }
                }
            }
        });

        /****************************************************
         * Create keyboard
         ****************************************************/
        // Get focusable on edit text
        editText.requestFocus();
        // The watcher is added after the setText calls above, so loading existing text does not
        // pass through it.
        editText.addTextChangedListener(new TextChangeWatcher());
        editText.setFocusableInTouchMode(true);
        editText.setOnTouchListener(new EditTouchListener());

        // Set up keyboard on startup
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);

        /****************************************************
         * Background color grid
         ****************************************************/
        bgColorGrid = view.findViewById(R.id.gridViewBackgroundColor);
        // Each grid gets its own adapter whose position 0 holds that grid's default: the
        // background default here, and white for the text grid below.
        bgColorGrid.setAdapter(new ColorGridAdapter(activity, TextItemData.DEFAULT_BACKGROUND_COLOR));
        bgColorGrid.setOnItemClickListener(new BackgroundColorClickListener());

        /****************************************************
         * Font color grid
         ****************************************************/
        colorGrid = view.findViewById(R.id.gridViewColor);
        colorGrid.setAdapter(new ColorGridAdapter(activity, Color.WHITE));
        colorGrid.setOnItemClickListener(new TextColorClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears each typeface reference and then drops the list before the fragment is destroyed;
        // fontAdapter itself stays assigned.
        if (fontAdapter != null) {
            if (fontAdapter.typefaces != null) {
                final int n = fontAdapter.typefaces.size();
                for (int i = 0; i < n; i++)
                    fontAdapter.typefaces.set(i, null);
            }
            fontAdapter.typefaces = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives focus back to the edit text every time the fragment resumes.
        editText.requestFocus();
    }

    /**
     * Stores newAlignment in the field first, because the local alignment below shadows it. 1
     * means center, 2 means right, and 0 or any other value falls back to left. Each choice sets
     * editText's gravity, the paint's text alignment and the align button's icon together.
     */
    void applyAlignment(int newAlignment) {
        alignment = newAlignment;

        int gravity = Gravity.LEFT;
        int drawableId = R.drawable.ic_text_lib_align_left;
        Paint.Align alignment = Paint.Align.LEFT;

        // Center alignment
        if (newAlignment == 1) {
            gravity = Gravity.CENTER;
            drawableId = R.drawable.ic_text_lib_align_center;
            alignment = Paint.Align.CENTER;
        }

        // Right alignment
        if (newAlignment == 2) {
            gravity = Gravity.RIGHT;
            drawableId = R.drawable.ic_text_lib_align_right;
            alignment = Paint.Align.RIGHT;
        }

        editText.setGravity(gravity);
        textData.paint.setTextAlign(alignment);
        alignButton.setImageResource(drawableId);
    }

    public interface OnTextConfirmedListener {
        void onConfirm(TextItemData data);
    }

    /**
     * Must be set before OK is pressed, or confirming sends nothing.
     */
    public void setConfirmListener(OnTextConfirmedListener listener) {
        this.confirmListener = listener;
    }

    /**
     * buttonIndex must be 0 to 3. Every button is reset to the selector background, then the
     * chosen one gets the pressed color; this relies on onCreateView having filled all four slots.
     */
    void highlightToolbarButton(int buttonIndex) {
        if (toolbarButtons != null) {
            for (View v : toolbarButtons) {
                v.setBackgroundResource(R.drawable.text_lib_toolbar_button_selector);
            }

            View v = toolbarButtons[buttonIndex];
            v.setBackgroundResource(R.color.text_toolbar_button_bg_pressed);
        }
    }

    /**
     * Each tab leaves exactly one panel visible, except the keyboard tab, which hides all three so
     * only the edit text remains. Values other than the four tab constants change nothing.
     */
    void showTab(int tab) {
        if (tab == tabKeyboard) {
            fontGrid.setVisibility(View.GONE);
            colorContainer.setVisibility(View.GONE);
            bgColorContainer.setVisibility(View.GONE);

            highlightToolbarButton(tabKeyboard);
        } else if (tab == tabFont) {
            fontGrid.setVisibility(View.VISIBLE);
            colorContainer.setVisibility(View.GONE);
            bgColorContainer.setVisibility(View.GONE);

            highlightToolbarButton(tabFont);
        } else if (tab == tabColor) {
            fontGrid.setVisibility(View.GONE);
            colorContainer.setVisibility(View.VISIBLE);
            bgColorContainer.setVisibility(View.GONE);

            highlightToolbarButton(tabColor);
        } else if (tab == tabBackground) {
            fontGrid.setVisibility(View.GONE);
            colorContainer.setVisibility(View.GONE);
            bgColorContainer.setVisibility(View.VISIBLE);

            highlightToolbarButton(tabBackground);
        }
    }

    OnTextConfirmedListener confirmListener;
    /**
     * Cached from getActivity() in onCreateView; the OK handler fetches it again only when it is
     * null.
     */
    Activity activity;

    ImageView keyboardButton;
    ImageView fontButton;
    ImageView colorButton;
    ImageView bgColorButton;
    ImageView alignButton;
    ImageView okButton;


    /**
     * Serves as the on-screen preview; its color, background, typeface and gravity are kept
     * matching textData.
     */
    TextStickerEditText editText;
    View colorContainer, bgColorContainer;

    GridView colorGrid;
    GridView bgColorGrid;
    GridView fontGrid;
    FontAdapter fontAdapter;

    View.OnClickListener toolbarClickListener = new ToolbarClickListener();
    SeekBar.OnSeekBarChangeListener opacityListener = new OpacityListener();

    /**
     * Working copy of the text being edited. Every listener above writes into it, and OK passes it
     * to confirmListener.
     */
    TextItemData textData;

    /**
     * The tab ids double as indices into toolbarButtons for highlightToolbarButton, so they must
     * stay 0 to 3 in the order the array is filled.
     */
    int tabBackground = 3;
    int tabColor = 2;
    int tabFont = 1;
    int tabKeyboard = 0;
    /**
     * Current alignment: 0 left, 1 center, 2 right. Advanced by the align button and written by
     * applyAlignment.
     */
    int alignment = 0;

    View[] toolbarButtons = new View[4];
}
