package com.cydara.bbcmembership.layout.register.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The register field that the email verification screen binds: the same views and behaviour as
 * TVBID_RegisterEditText2, under the name its binding gives.
 */
public class TVBID_RegisterEditText extends TVBID_RegisterEditText2 {

    public TVBID_RegisterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
