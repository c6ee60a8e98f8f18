/*
 * Drives the example host activity's three register fields under Robolectric and checks what each
 * one shows: its hint, its input type, whether its title and error text are visible, and a
 * background that changes colour with focus and error. setUp builds a fresh, resumed activity for
 * every test. Most tests look a field up by id and read its child views directly. Two tests
 * instead build fields from attribute sets, to check how layout attributes become an input type
 * and a width. The colour helper paints a background into a small bitmap and reads one pixel, so
 * states are compared by colour value whatever kind of drawable the background is. Native graphics
 * mode makes that drawing produce real pixels.
 */
package com.cydara.bbcmembership.layout.register.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.example.MembershipExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The three register fields as the example host shows them: hint, input of their type, focus and
 * error states (told apart by the colour of the field's background).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterFieldsTest {

    /**
     * Rebuilt before every test, so focus or error state left by one test never reaches the next.
     */
    private MembershipExampleActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // and its fields can take focus before a test looks them up.
        activity = Robolectric.buildActivity(MembershipExampleActivity.class).setup().get();
    }

    @Test
    public void numberFieldShowsHintTakesNumbersAndShowsTitleWhileFocused() {
        TVBID_RegisterEditText2 field = activity.findViewById(R.id.tvbid_exampleMobile);
        assertEquals(activity.getString(R.string.tvbid_example_mobile), field.tvbid_contentEditText.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.tvbid_contentEditText.getInputType());
        // The unfocused colour is recorded first and later states are compared against it, not
        // against fixed colour values, so the test holds whatever colours the theme uses.
        int normal = colour(field.tvbid_contentLayout.getBackground());

        // Focus on the inner edit text is what shows the title and changes the background.
        field.tvbid_contentEditText.requestFocus();
        assertEquals(View.VISIBLE, field.tvbid_titleTextView.getVisibility());
        assertNotEquals(normal, colour(field.tvbid_contentLayout.getBackground()));

        // Focusing the password field's own edit text is how the number field loses focus. Every
        // field has a child with the id tvbid_contentEditText, so the lookup is scoped to the
        // password field to reach the right one.
        activity.findViewById(R.id.tvbid_examplePassword).findViewById(R.id.tvbid_contentEditText).requestFocus();
        // On blur the title becomes INVISIBLE rather than GONE, and the background returns to
        // exactly the unfocused colour.
        assertEquals(View.INVISIBLE, field.tvbid_titleTextView.getVisibility());
        assertEquals(normal, colour(field.tvbid_contentLayout.getBackground()));
    }

    @Test
    public void emailFieldShowsBothHintsTakesAnEmailAndShowsItsError() {
        TVBID_RegisterEditTextWithHint field = activity.findViewById(R.id.tvbid_exampleEmail);
        assertEquals(activity.getString(R.string.tvbid_email_hint), field.tvbid_contentEditText.getHint().toString());
        assertEquals(activity.getString(R.string.tvbid_example_email_hint2), field.tvbid_hintTextView.getText().toString());
        // The expected value is the text class OR-ed with the email variation flag; either flag on
        // its own would not equal the field's input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.tvbid_contentEditText.getInputType());
        int normal = colour(field.tvbid_contentLayout.getBackground());

        // The host rejects an address that is not one and shows it on the field.
        field.tvbid_contentEditText.setText("not-an-address");
        // The migrate button makes the host validate the field, and the text set just above is
        // what makes that validation fail.
        activity.findViewById(R.id.tvbid_exampleMigrateButton).performClick();
        assertEquals(View.VISIBLE, field.tvbid_errorTextView.getVisibility());
        assertEquals(activity.getString(R.string.bbcl_register_error_email_format), field.tvbid_errorTextView.getText().toString());
        int error = colour(field.tvbid_contentLayout.getBackground());
        assertNotEquals(normal, error);
        // An empty fragment list shows that the failed check added no fragment.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // Focusing the field again clears the error state.
        field.tvbid_contentEditText.requestFocus();
        assertEquals(View.INVISIBLE, field.tvbid_errorTextView.getVisibility());
        int focused = colour(field.tvbid_contentLayout.getBackground());
        // The focused colour differs from both the error and the normal colour, so the field has
        // three distinct backgrounds.
        assertNotEquals(error, focused);
        assertNotEquals(normal, focused);
    }

    @Test
    public void passwordFieldShowsHintMasksInputTogglesItAndShowsItsError() {
        TVBID_RegisterEditTextWithHint2 field = activity.findViewById(R.id.tvbid_examplePassword);
        assertEquals(activity.getString(R.string.tvbid_example_password), field.tvbid_contentEditText.getHint().toString());
        assertEquals(activity.getString(R.string.tvbid_example_password_hint2), field.tvbid_hintTextView.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.tvbid_contentEditText.getInputType());
        // Whether characters are masked is read from the transformation method, because the input
        // type alone does not say how the text is drawn.
        assertTrue(field.tvbid_contentEditText.getTransformationMethod() instanceof PasswordTransformationMethod);

        field.tvbid_contentEditText.requestFocus();
        assertEquals(View.VISIBLE, field.tvbid_hideButton.getVisibility());
        // The first click removes the mask and relabels the button with the hide string; the
        // second click restores the mask, so the button toggles.
        field.tvbid_hideButton.performClick();
        assertFalse(field.tvbid_contentEditText.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(activity.getString(R.string.bbcl_password_hide), field.tvbid_hideButton.getText().toString());
        field.tvbid_hideButton.performClick();
        assertTrue(field.tvbid_contentEditText.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Recorded while the field still has focus after the two toggles, so the next check
        // compares error against focus.
        int focused = colour(field.tvbid_contentLayout.getBackground());
        // An error set on a focused field shows the error text, hides the title and moves the
        // background away from the focused colour.
        field.setError("Too short");
        assertEquals(View.VISIBLE, field.tvbid_errorTextView.getVisibility());
        assertEquals(View.INVISIBLE, field.tvbid_titleTextView.getVisibility());
        assertNotEquals(focused, colour(field.tvbid_contentLayout.getBackground()));
    }

    @Test
    public void fieldWithHintDeclaredAsPasswordTakesATextPassword() {
        // The attribute value is the flag name "textPassword", which the field turns into the text
        // class OR-ed with the password variation.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bbcl_reigster_inputType, "textPassword").build();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                new TVBID_RegisterEditTextWithHint(activity, attrs).tvbid_contentEditText.getInputType());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fieldLengthFromTheLayoutIsTheFieldsWidth() {
        // Under the xhdpi qualifier the density is 2.0, so 200dp becomes 200 × 2.0 = 400 pixels of
        // layout width on the content layout of both field types.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bbcl_input_field_length, "200dp").build();
        assertEquals(400, new TVBID_RegisterEditText2(activity, attrs).tvbid_contentLayout.getLayoutParams().width);
        assertEquals(400, new TVBID_RegisterEditTextWithHint2(activity, attrs).tvbid_contentLayout.getLayoutParams().width);
    }

    /**
     * Returns a single pixel from the drawable painted into a 4×4 ARGB_8888 bitmap. The bounds are
     * set to match the bitmap so the drawable fills it, and the pixel at (2, 2) is an inner one,
     * not an edge one where a border could differ.
     */
    private static int colour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }
}
