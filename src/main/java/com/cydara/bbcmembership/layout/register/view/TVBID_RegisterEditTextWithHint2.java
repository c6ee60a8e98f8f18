/*
 * Builds a registration input field that combines the features of its siblings: a title, a second
 * hint line, an error line, a show/hide button and an optional fixed field width. The constructor
 * inflates a layout, binds six views with ButterKnife and applies the XML attributes. It picks
 * colors from the stored "app_type" value and installs focus and click listeners. Focus changes
 * switch the background and title visibility, and clear any error from setError. The password
 * toggle keeps its state in the button label. The public inputType is read by the focus listener
 * each time focus changes.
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

public class TVBID_RegisterEditTextWithHint2 extends LinearLayout {

    private final Context mContext;
    /**
     * Because this field is public, a caller can change it after construction. That changes only
     * whether the focus listener shows the show/hide button; the EditText input type set in init
     * stays the same.
     */
    public String inputType = "";
    /**
     * Assigned only by the two-argument constructor before init and recycled inside init; it stays
     * null otherwise, which skips attribute handling.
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

    @BindView(R2.id.tvbid_hintTextView)
    TextView tvbid_hintTextView;


    public TVBID_RegisterEditTextWithHint2(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public TVBID_RegisterEditTextWithHint2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // init reads the attributes through this field, so it must be set first.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.bbcl_reigster, 0, 0);
        init(context);
    }

    /**
     * Leaves typedArray null, so no hint, input type, second hint or width comes from attrs.
     */
    public TVBID_RegisterEditTextWithHint2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        mContext = context;
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = null;

        if (inflater != null) {
            // A null root discards the inflated root's layout params; addView at the end supplies
            // full width and wrapped height.
            view = (ViewGroup) inflater.inflate(
                    R.layout.tvbid_register_view_edittext_withhint2, null, false);
        } else {
            view = new LinearLayout(context);
        }

        // All later steps use the bound fields, so binding must come first.
        ButterKnife.bind(this, view);

        tvbid_hideButton.setVisibility(INVISIBLE);

        if(typedArray != null){
            String hint = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_hint);
            tvbid_titleTextView.setText(hint);
            tvbid_contentEditText.setHint(hint);

            inputType = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_inputType);

            // Plain text is the default; only the email and password values change it, and
            // "number" is not handled here.
            tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            if("textEmailAddress".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            if("textPassword".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                tvbid_contentEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            // The second hint fills only the separate hint line.
            String hint2 = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_hint2);
            tvbid_hintTextView.setText(hint2);

            // getDimension returns pixels and falls back to -1 when the attribute is missing.
            // Truncation means 88.9 px becomes 88, and values under 1 px become 0, so only a
            // positive result resizes the field.
            int fieldLength = (int) typedArray.getDimension(R.styleable.bbcl_reigster_bbcl_input_field_length, -1F);

            if(fieldLength > 0) {
                ViewGroup.LayoutParams params = tvbid_contentLayout.getLayoutParams();
                params.width = fieldLength;
                tvbid_contentLayout.setLayoutParams(params);
            }
            typedArray.recycle();
        }

        // Three "app_type" values (case-insensitive) select the first title and button color; any
        // other or missing value selects the second.
        if("SG".equalsIgnoreCase(new Storer(context).get("app_type"))
                || "GLOBAL".equalsIgnoreCase(new Storer(context).get("app_type"))
                || "VN".equalsIgnoreCase(new Storer(context).get("app_type"))) {


            tvbid_titleTextView.setTextColor(Color.parseColor("#35aa47"));

            tvbid_hideButton.setTextColor(Color.parseColor("#35aa47"));
        } else {
            tvbid_titleTextView.setTextColor(Color.parseColor("#fd6b4a"));

            tvbid_hideButton.setTextColor(Color.parseColor("#fd6b4a"));
        }

        // The 'show' label matches the masked start state set above for password fields.
        tvbid_hideButton.setText(TVBID_Utils.getLocaleStringResource(context, R.string.bbcl_password_show));

        tvbid_hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = true;

                // If the label equals 'show', the text is masked, so this tap removes the mask and
                // relabels 'hide'. Otherwise it restores the mask and 'show'. The comparison uses
                // the same locale lookup that set the label.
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
                // The focused background follows the "app_type" split, and the title appears only
                // while focused. Both branches hide the error line.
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

                    // Focus loss returns to the plain background and hides the title and error
                    // line; the button is hidden again only for password fields.
                    tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext));

                    tvbid_errorTextView.setVisibility(INVISIBLE);
                    tvbid_titleTextView.setVisibility(INVISIBLE);


                    if("textPassword".equals(inputType)) {
                        tvbid_hideButton.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Replaces the title with the message over the error background; the next focus change hides
     * the message again.
     */
    public void setError(CharSequence tip) {

        tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext_error));

        tvbid_titleTextView.setVisibility(INVISIBLE);
        tvbid_errorTextView.setVisibility(VISIBLE);
        tvbid_errorTextView.setText(tip);
    }

    /**
     * Returns the EditText's live content.
     */
    public CharSequence getText() {
        return tvbid_contentEditText.getText();
    }

    /**
     * Unlike setError and the focus listener, this only replaces the text: it leaves the
     * background, title, error line and text color as they are.
     */
    public void setText(String text) {
        tvbid_contentEditText.setText(text);

    }
}
