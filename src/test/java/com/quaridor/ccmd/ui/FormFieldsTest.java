package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quaridor.ccmd.AppHost;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import app.action.ViewUtils;
import app.log.EventBus;
import app.member.ApiLoads;

/**
 * Forms: input formats from the content's settings, sensitive input, the date
 * picker and required-field errors, on the SignUp page reached from Login as a member does (the
 * date picker on the UiElements page).
 */
public class FormFieldsTest extends ApiLoads {
    private AppHost app;

    @Before
    public void openForm() throws Exception {
        app = AppHost.launch();
        app.click(app.findByText("New here? Sign up"));
        app.waitFor(() -> app.findByTag("SignUpButton") != null);
    }

    private EditText input(String name) {
        return (EditText) app.findByTag(name);
    }

    /**
     * Forms: a masked format rewrites the text as it is typed; a sensitive input takes no paste.
     */
    @Test
    public void formatsApplyWhileTypingAndSensitiveInputRejectsPaste() {
        app.type("PrimaryPhoneInput", "5551234567");
        assertEquals("(555) 123-4567", input("PrimaryPhoneInput").getText().toString());

        EditText pin = input("PasswordInputSignup");
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pin.getInputType());
        pin.append("12");
        ((ClipboardManager) app.ccmdActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("pin", "9999"));
        pin.onTextContextMenuItem(android.R.id.paste);
        assertEquals("12", pin.getText().toString());
        assertFalse(pin.isLongClickable());
    }

    /** Forms: the date picker writes the picked date in the field's format. */
    @Test
    public void datePickerWritesThePickedDate() {
        app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MoreButton", "MoreUiElementsButton");
        app.waitFor(() -> input("UiBirthday") != null);
        app.click(input("UiBirthday"));
        DialogFragment picker = (DialogFragment) app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("DatePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(1985, 10, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();

        assertEquals("11/20/1985", input("UiBirthday").getText().toString());
    }

    /**
     * Forms (a missing required field is rejected before any request): a required
     * input left empty turns the error colour when it loses focus, and a submit with it empty
     * shows the required-field error instead of sending.
     */
    @Test
    public void emptyRequiredFieldShowsErrors() {
        input("EmailAddressInput").requestFocus();
        input("PrimaryPhoneInput").requestFocus();
        app.settle();
        assertEquals(ViewUtils.getErrorColor().getColor().intValue(), ((ColorDrawable) input("EmailAddressInput").getBackground()).getColor());

        AtomicBoolean sent = new AtomicBoolean();
        EventBus.register("SUBMITSIGNUPFAILURE", () -> sent.set(true));
        app.click(app.findByTag("SignUpButton"));
        app.waitFor(() -> app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP") != null);
        Dialog popup = ((DialogFragment) app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP")).getDialog();
        assertEquals("Required Field Missing.", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        assertFalse(sent.get());
    }
}
