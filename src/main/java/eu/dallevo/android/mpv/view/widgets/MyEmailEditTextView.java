/*
 * A LinearLayout that inflates layout_edittext_email into itself. It finds the edit text by tag
 * and the action button by id. IME Done and Next actions and button clicks go to protected hooks
 * that do nothing here and are meant to be overridden by subclasses. The public methods focus,
 * read and write the edit text's content, show or remove the button, and pick a hint. They all use
 * the fields set in initViews, which every constructor calls first.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import eu.dallevo.android.mpv.R;

public class MyEmailEditTextView extends LinearLayout
{
    private EditText emailEditText;
    private ImageButton actionButton;

    public MyEmailEditTextView(Context context)
    {
        super(context);
        initViews(null);
    }

    public MyEmailEditTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(attrs);
    }

    public MyEmailEditTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    private void initViews(AttributeSet attributeSet)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The last argument true adds the inflated views as children of this layout, so the
        // lookups below can find them.
        inflater.inflate(R.layout.layout_edittext_email, this, true);

        // The inflated layout must hold a view with this tag that is an EditText, or the listener
        // call below fails.
        emailEditText = this.findViewWithTag("layout_edittext_email_edittext");
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Other actions call no hook.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    MyEmailEditTextView.this.onDone();
                else if (actionId == EditorInfo.IME_ACTION_NEXT)
                    MyEmailEditTextView.this.onNext();
                // Returning false leaves the action unconsumed, so the edit text's default
                // handling, such as moving focus on Next, still runs after the hook.
                return false;
            }
        });

        actionButton = this.findViewById(R.id.ui_actionButton);
        actionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MyEmailEditTextView.this.onButtonClick();
            }
        });
    }

    protected void onDone()
    {

    }

    protected void onButtonClick()
    {

    }

    protected void onNext()
    {

    }

    public void focusEmail()
    {
        emailEditText.requestFocus();
    }

    public String getText()
    {
        return emailEditText.getText().toString();
    }

    public void setButtonVisible(boolean visible)
    {
        // GONE also removes the button's space from the layout, which INVISIBLE would not.
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIndex(int index)
    {
        // Index 0 gets the messager hint, and any other value, including a negative one, gets the
        // note hint. The cast requires the edit text to sit two levels below a TextInputLayout.
        if (index == 0)
        {
            ((TextInputLayout) emailEditText.getParent().getParent()).setHint(getResources().getString(R.string.placeholder_user_add_email_messager));
        } else
        {
            ((TextInputLayout) emailEditText.getParent().getParent()).setHint(getContext().getString(R.string.placeholder_user_add_email_note));
        }
    }

    public void setText(String text)
    {
        emailEditText.setText(text);
    }
}
