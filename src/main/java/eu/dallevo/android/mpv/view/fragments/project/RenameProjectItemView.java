/*
 * A row for renaming one item: it inflates a layout with an optional round image and a text field
 * labelled by a hint. Through ChangeTextDetectListener it reports whether the text differs from
 * the value last given to bind, both on every edit and when the field loses focus. On focus it
 * selects all text when the text is still a default name, otherwise it puts the cursor at the end.
 * A model object can be carried along for the caller.
 */
package eu.dallevo.android.mpv.view.fragments.project;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.dallevo.android.mpv.R;
import unnamed.ImageLoader;

public class RenameProjectItemView extends LinearLayout {

    /**
     * Set only by the five-argument constructor and returned by getModel; the view never reads it.
     */
    private Object model;
    private ChangeTextDetectListener changeListener;
    /**
     * Baseline for the dirty check; only bind sets it, so setText does not move it.
     */
    private String originalText;
    private TextInputLayout inputLayout;
    private TextInputEditText editText;
    private CircleImageView image;

    public RenameProjectItemView(Context context) {
        super(context);
        initViews(null);
    }

    public RenameProjectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public RenameProjectItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * The views must exist before bind touches them, hence initViews runs first.
     */
    public RenameProjectItemView(Context context, boolean hideImage, String labelText, Object model, String edittext) {
        super(context);
        this.model = model;
        initViews(null);
        this.bind(hideImage, labelText, edittext);

    }

    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rename_project_item_layout, this, true);
        image = this.findViewById(R.id.image);
        // The edit text is looked up by its tag, not by its id.
        editText = this.findViewWithTag("monTextInputEditText");
        inputLayout = this.findViewById(R.id.textinputlayout);
        //comportement par défaut de l'edittext
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            // matches() needs the whole text to fit: "Zone 12" matches, while "Zone" and "Zone
            // 12b" do not.
            Pattern pattern = Pattern.compile("^Zone [0-9]+");

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String result = editText.getText().toString();
                if (hasFocus) {
                    // sélectionne tout si le texte est encore un nom par défaut
                    Matcher matcher = pattern.matcher(result);
                    if (result.equals("Caméra") || matcher.matches()) {
                        editText.selectAll();
                    } else {
                        editText.setSelection(editText.getText().length());
                    }
                } else if (changeListener != null) {
                    // Losing focus reports dirty when the text differs from originalText.
                    changeListener.onDirtyChanged(!result.equals(originalText));
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including those made by setText and bind.
                String result = s.toString();
                if (changeListener != null)
                    changeListener.onDirtyChanged(!result.equals(originalText));

            }
        });
    }

    /**
     * Sets the text before updating originalText and the hint.
     */
    public void bind(boolean hideImage, String hint, String editableText) {
        editText.setText(editableText);
        originalText = editableText;
        inputLayout.setHint(hint);
        // The image is shown only when hideImage is false.
        image.setVisibility(hideImage ? View.GONE : View.VISIBLE);
    }

    public Object getModel() {
        return model;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setChangeTextDetectListener(ChangeTextDetectListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * The ImageLoader is created only for its effect on the image view, with size 200.
     */
    public void setImage(String pictureName) {
        new ImageLoader(image, pictureName, 200, null);
    }

    /**
     * Leaves originalText unchanged, so different text is reported as dirty.
     */
    public void setText(String text) {
        editText.setText(text);
    }

    public interface ChangeTextDetectListener {

        public void onDirtyChanged(boolean isDirty);

    }
}
