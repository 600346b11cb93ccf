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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import app.action.ViewUtils;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.log.EventBus;
import backend.LoyaltyBackend;

/**
 * JOBS.md row 9 (forms): input formats from the content's settings, sensitive input, the date
 * picker and required-field errors, on a form page opened with GOTO from the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WorkKeepingJobScheduler.class)
public class FormFieldsTest {
    private LoyaltyBackend backend;
    private AppHost app;

    @Before
    public void openForm() throws Exception {
        backend = AppHost.startBackend();
        app = AppHost.launch();
        String size = "\"sizeV\":\"10%\"";
        ContentRegistry.getInstance().registerComponent("UiForm", new Data("{\"type\":\"ContainerVertical\",\"name\":\"UiForm\","
                + "\"loggedOutAllowed\":true,\"children\":["
                + "{\"type\":\"InputText\",\"name\":\"Phone\",\"format\":\"Phone\",\"placeHolder\":\"Phone\"," + size + "},"
                + "{\"type\":\"InputText\",\"name\":\"Email\",\"format\":\"Email\",\"required\":\"true\",\"placeHolder\":\"Email\"," + size + "},"
                + "{\"type\":\"InputText\",\"name\":\"Pin\",\"format\":\"Password\",\"sensitive\":\"true\",\"placeHolder\":\"Pin\"," + size + "},"
                + "{\"type\":\"DatePicker\",\"name\":\"Birthday\",\"format\":\"DATE|MM/dd/yyyy\",\"placeHolder\":\"Birthday\"," + size + "},"
                + "{\"type\":\"Button\",\"name\":\"Join\",\"value\":\"Join\",\"actions\":[{\"cmd\":\"SUBMITSIGNUP\"}]," + size + "}]}"));
        app.ccmdActivity().navigateTo(new Data("{\"cmd\":\"GOTO\",\"target\":\"UiForm\"}"), "");
        app.waitFor(() -> app.findByTag("Join") != null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private EditText input(String name) {
        return (EditText) app.findByTag(name);
    }

    /** Row 9: a masked format rewrites the text as it is typed; a sensitive input takes no paste. */
    @Test
    public void formatsApplyWhileTypingAndSensitiveInputRejectsPaste_row9() {
        app.type("Phone", "5551234567");
        assertEquals("(555) 123-4567", input("Phone").getText().toString());

        EditText pin = input("Pin");
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pin.getInputType());
        pin.append("12");
        ((ClipboardManager) app.ccmdActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("pin", "9999"));
        pin.onTextContextMenuItem(android.R.id.paste);
        assertEquals("12", pin.getText().toString());
        assertFalse(pin.isLongClickable());
    }

    /** Row 9: the date picker writes the picked date in the field's format. */
    @Test
    public void datePickerWritesThePickedDate_row9() {
        app.click(input("Birthday"));
        DialogFragment picker = (DialogFragment) app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("DatePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(1990, 3, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();

        assertEquals("04/05/1990", input("Birthday").getText().toString());
    }

    /**
     * Row 9 (and issue 6: a missing required field is rejected before any request): a required
     * input left empty turns the error colour when it loses focus, and a submit with it empty
     * shows the required-field error instead of sending.
     */
    @Test
    public void emptyRequiredFieldShowsErrors_row9() {
        input("Email").requestFocus();
        input("Phone").requestFocus();
        app.settle();
        assertEquals(ViewUtils.getErrorColor().getColor().intValue(), ((ColorDrawable) input("Email").getBackground()).getColor());

        AtomicBoolean sent = new AtomicBoolean();
        EventBus.register("SUBMITSIGNUPFAILURE", () -> sent.set(true));
        app.click(app.findByTag("Join"));
        app.waitFor(() -> app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP") != null);
        Dialog popup = ((DialogFragment) app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP")).getDialog();
        assertEquals("Required Field Missing.", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        assertFalse(sent.get());
    }
}
