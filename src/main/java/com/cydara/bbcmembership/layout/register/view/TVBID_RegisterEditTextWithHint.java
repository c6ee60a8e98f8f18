/*
 * Builds a registration input field with a title, a hint line below it, an error line and a
 * show/hide button. It inflates its own layout into this LinearLayout and binds six views with
 * ButterKnife. init applies the XML attributes and sets colors from the stored "app_type" value.
 * It then adds a focus listener that switches background and title visibility, and a click
 * listener that toggles password masking. The button label is used as the toggle state. setError,
 * setText and setHeight let callers change the look after construction; a later focus change hides
 * any error again.
 */
package com.cydara.bbcmembership.layout.register.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.R2;
import com.cydara.bbcmembership.components.TVBID_Utils;
import com.cydara.bbcmembership.components.utils.Storer;

public class TVBID_RegisterEditTextWithHint extends LinearLayout {

    private final Context mContext;
    /**
     * Compared with "textPassword" on every focus change to decide whether the show/hide button is
     * shown; it stays empty when no attributes were read.
     */
    private String inputType = "";
    /**
     * Only the two-argument constructor assigns this, before init. init recycles it when it is
     * done, and leaves it null for the other constructors, which skips all attribute handling.
     */
    private TypedArray typedArray;

    @BindView(R2.id.tvbid_titleTextView)
    TextView tvbid_titleTextView;

    @BindView(R2.id.tvbid_contentLayout)
    public RelativeLayout tvbid_contentLayout;

    @BindView(R2.id.tvbid_contentEditText)
    public EditText tvbid_contentEditText;

    @BindView(R2.id.tvbid_errorTextView)
    TextView tvbid_errorTextView;

    @BindView(R2.id.tvbid_hideButton)
    public Button tvbid_hideButton;

    /**
     * This is the extra line that receives the second hint attribute.
     */
    @BindView(R2.id.tvbid_hintTextView)
    TextView tvbid_hintTextView;


    public TVBID_RegisterEditTextWithHint(Context context) {
        super(context);
        mContext = context;

        init(context);
    }

    public TVBID_RegisterEditTextWithHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // This must happen before init because init reads the attributes through this field.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.bbcl_reigster, 0, 0);
        init(context);
    }

    /**
     * Leaves typedArray null, so the hint, second hint and input type from attrs are not applied.
     */
    public TVBID_RegisterEditTextWithHint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        mContext = context;
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = null;

        if (inflater != null) {
            // The null root means the inflated root's layout params are ignored; addView at the
            // end gives full width and wrapped height.
            view = (ViewGroup) inflater.inflate(
                    R.layout.tvbid_register_view_edittext_withhint, null, false);
        } else {
            view = new LinearLayout(context);
        }

        // Every step below uses the bound fields, so binding must come first.
        ButterKnife.bind(this, view);

        // The button is hidden until a password field gains focus.
        tvbid_hideButton.setVisibility(INVISIBLE);

        if(typedArray != null){
            String hint = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_hint);
            tvbid_titleTextView.setText(hint);
            tvbid_contentEditText.setHint(hint);

            inputType = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_inputType);

            // Plain text is the default. Only "textEmailAddress" and "textPassword" change it; any
            // other value, including "number", keeps plain text here.
            tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            if("textEmailAddress".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            if("textPassword".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The mask is applied so the text starts hidden; the click listener removes and
                // restores this transformation.
                tvbid_contentEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            // The second hint goes only to the separate hint line, not to the title or the
            // EditText hint.
            String hint2 = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_hint2);
            tvbid_hintTextView.setText(hint2);
            typedArray.recycle();
        }

        // Three "app_type" values (case-insensitive) select the first color for the title and
        // button; anything else selects the second.
        if("SG".equalsIgnoreCase(new Storer(context).get("app_type"))
                || "GLOBAL".equalsIgnoreCase(new Storer(context).get("app_type"))
                || "VN".equalsIgnoreCase(new Storer(context).get("app_type"))) {


            tvbid_titleTextView.setTextColor(Color.parseColor("#35aa47"));

            tvbid_hideButton.setTextColor(Color.parseColor("#35aa47"));
        } else {
            tvbid_titleTextView.setTextColor(Color.parseColor("#fd6b4a"));

            tvbid_hideButton.setTextColor(Color.parseColor("#fd6b4a"));
        }

        // A 'show' label means the text is currently masked, which matches the mask set above for
        // password fields.
        tvbid_hideButton.setText(TVBID_Utils.getLocaleStringResource(context, R.string.bbcl_password_show));

        tvbid_hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = true;

                // The state is read from the label. 'show' means masked, so this tap reveals the
                // text and relabels the button 'hide'; any other label masks the text again and
                // restores 'show'. Two taps return to the start.
                if(TVBID_Utils.getLocaleStringResource(context, R.string.bbcl_password_show).equals(tvbid_hideButton.getText().toString())) {
                    show = false;
                }

                if(!show) {
                    tvbid_contentEditText.setTransformationMethod(null);

                    tvbid_hideButton.setText(TVBID_Utils.getLocaleStringResource(context, R.string.bbcl_password_hide));
                } else {
                    tvbid_contentEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    tvbid_hideButton.setText(TVBID_Utils.getLocaleStringResource(context, R.string.bbcl_password_show));
                }
            }
        });

        tvbid_contentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus) {
                // Focus gain picks the focused background by "app_type" and shows the title. Focus
                // loss restores the plain background and hides the title. Both directions hide the
                // error line, which clears anything set by setError.
                if(hasFocus) {
                    if("SG".equalsIgnoreCase(new Storer(context).get("app_type"))
                            || "GLOBAL".equalsIgnoreCase(new Storer(context).get("app_type"))
                    || "VN".equalsIgnoreCase(new Storer(context).get("app_type"))) {
                        tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext_focus2));
                    } else {
                        tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext_focus));

                    }
                    tvbid_titleTextView.setVisibility(VISIBLE);
                    tvbid_errorTextView.setVisibility(INVISIBLE);



                    if("textPassword".equals(inputType)) {
                        tvbid_hideButton.setVisibility(VISIBLE);
                    }
                } else {
                    tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext));
                    tvbid_errorTextView.setVisibility(INVISIBLE);
                    tvbid_titleTextView.setVisibility(INVISIBLE);


                    if("textPassword".equals(inputType)) {
                        tvbid_hideButton.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        // The inflated tree is attached last, after binding and listener setup.
        addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Shows the message in the error line, in place of the title, over the error background. It
     * stays until the next focus change or setText call.
     */
    public void setError(CharSequence tip) {
        tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext_error));

        tvbid_titleTextView.setVisibility(INVISIBLE);
        tvbid_errorTextView.setVisibility(VISIBLE);
        tvbid_errorTextView.setText(tip);
    }

    /**
     * Resets the field to its unfocused look, clearing any error display, then sets the text and
     * forces black text color.
     */
    public void setText(CharSequence text) {
        tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext));
        tvbid_titleTextView.setVisibility(INVISIBLE);
        tvbid_errorTextView.setVisibility(INVISIBLE);
        tvbid_contentEditText.setText(text);
        tvbid_contentEditText.setTextColor(Color.BLACK);
    }

    public CharSequence getText() {
        return tvbid_contentEditText.getText();
    }

    /**
     * This needs existing layout params, so call it only after the view has been added to a
     * parent; requestLayout applies the new height.
     */
    public void setHeight (int height) {
        this.getLayoutParams().height = height;
        this.requestLayout();
    }
}
