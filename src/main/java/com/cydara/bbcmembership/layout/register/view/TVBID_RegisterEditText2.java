/*
 * Builds a labelled input field for registration forms by inflating a layout into this
 * LinearLayout and letting ButterKnife fill the five view fields through the matching _ViewBinding
 * class. init reads the XML attributes (hint, input type, optional width), picks title and button
 * colors from the stored "app_type" value, and wires two listeners. The focus listener switches
 * the field background and shows the title only while focused. For password fields it also shows
 * the show/hide button while focused. The button's own label records whether the text is masked,
 * and the click listener reads that label to decide what to do.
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

public class TVBID_RegisterEditText2 extends LinearLayout {

    private final Context mContext;
    /**
     * Set in init from the attributes. The focus listener compares it with "textPassword" on every
     * focus change to decide whether the show/hide button appears. It keeps its empty start value
     * when the view is built without attributes.
     */
    private String inputType = "";
    /**
     * Only the two-argument constructor assigns this, before init runs, and init recycles it at
     * the end of the attribute block. The other constructors leave it null, so init skips all
     * attribute handling.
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
     * With no attributes, no hint, title text, input type or width is applied, and the field keeps
     * whatever the layout defines.
     */
    public TVBID_RegisterEditText2(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public TVBID_RegisterEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // This must be assigned before init is called, because init reads the attributes from this
        // field rather than from attrs.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.bbcl_reigster, 0, 0);
        init(context);
    }

    public TVBID_RegisterEditText2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        mContext = context;
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = null;

        if (inflater != null) {
            // Inflating with a null root drops the inflated root's own layout params; the addView
            // call at the end supplies full width and wrapped height instead.
            view = (ViewGroup) inflater.inflate(
                    R.layout.tvbid_register_view_edittext2, null, false);
        } else {
            view = new LinearLayout(context);
        }

        // Fills the @BindView fields from the inflated tree; every later step uses those fields,
        // so this call must come first.
        ButterKnife.bind(this, view);

        // The button stays hidden until a password field gains focus.
        tvbid_hideButton.setVisibility(INVISIBLE);

        if(typedArray != null){
            String hint = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_hint);
            tvbid_titleTextView.setText(hint);
            tvbid_contentEditText.setHint(hint);

            inputType = typedArray.getString(R.styleable.bbcl_reigster_bbcl_reigster_inputType);

            // Plain text is the default. The checks below override it only for the three
            // recognised values, and any other value keeps plain text.
            tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            if("textEmailAddress".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            if("textPassword".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The mask is set explicitly so the text starts hidden; the click listener later
                // removes or restores this same transformation.
                tvbid_contentEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if("number".equals(inputType)){
                tvbid_contentEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // getDimension returns pixels, and the -1 default marks a missing attribute. The cast
            // truncates, so 120.7 px becomes 120, while anything under 1 px becomes 0 and is
            // skipped by the check below.
            int fieldLength = (int) typedArray.getDimension(R.styleable.bbcl_reigster_bbcl_input_field_length, -1F);

            if(fieldLength > 0) {
                ViewGroup.LayoutParams params = tvbid_contentLayout.getLayoutParams();
                params.width = fieldLength;
                tvbid_contentLayout.setLayoutParams(params);
            }
            typedArray.recycle();
        }

        // Three "app_type" values, matched case-insensitively, select the first title and button
        // color; any other or missing value selects the second.
        if("SG".equalsIgnoreCase(new Storer(context).get("app_type"))
                || "GLOBAL".equalsIgnoreCase(new Storer(context).get("app_type"))
                || "VN".equalsIgnoreCase(new Storer(context).get("app_type"))) {


            tvbid_titleTextView.setTextColor(Color.parseColor("#35aa47"));

            tvbid_hideButton.setTextColor(Color.parseColor("#35aa47"));
        } else {
            tvbid_titleTextView.setTextColor(Color.parseColor("#fd6b4a"));

            tvbid_hideButton.setTextColor(Color.parseColor("#fd6b4a"));
        }

        // The starting label is the 'show' string, which the click listener reads as "text is
        // currently masked".
        tvbid_hideButton.setText(TVBID_Utils.getLocaleStringResource(context, R.string.bbcl_password_show));

        tvbid_hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = true;

                // The label is the only record of state. If it equals the 'show' string, the text
                // is masked, so this tap reveals it and switches the label to 'hide'. Otherwise it
                // masks the text and restores 'show'. For example, the first tap reveals the text
                // and the second masks it again.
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
                // The focused background follows the same "app_type" split as the colors in init.
                // Any visible error text is hidden on both focus gain and focus loss.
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

        // The inflated tree is attached only after binding and listener setup, at full width and
        // wrapped height.
        addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }



    /**
     * Returns the field to its unfocused look (plain background, title and error hidden) before
     * setting the text, and forces the text color to black.
     */
    public void setText(CharSequence text) {
        tvbid_contentLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.tvbid_shape_register_edittext));
        tvbid_titleTextView.setVisibility(INVISIBLE);
        tvbid_errorTextView.setVisibility(INVISIBLE);
        tvbid_contentEditText.setText(text);
        tvbid_contentEditText.setTextColor(Color.BLACK);
    }

    /**
     * Returns the EditText's live content, not a snapshot.
     */
    public CharSequence getText() {
        return tvbid_contentEditText.getText();
    }
}
