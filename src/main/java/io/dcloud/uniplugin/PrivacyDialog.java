/*
 * Shows a consent dialog built from the privacy string resource, with two clickable ranges and
 * agree/disagree buttons, and reports each choice to a uni-app JS callback as a JSON object whose
 * code field names what was tapped. setListener must be called before the dialog is shown, since
 * every handler calls the callback without a null check. Link taps use invokeAndKeepAlive so the
 * callback stays usable for more taps, while agree and disagree call invoke once and dismiss the
 * dialog. onCreate builds the text, onCreateView finds the views, and onViewCreated, which runs
 * after both, joins them and wires the buttons.
 */
package io.dcloud.uniplugin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.json.JSONException;
import org.json.JSONObject;

import uni.dcloud.io.uniplugin_module.R;

public class PrivacyDialog extends DialogFragment {

    Button agreeButton;
    Button disagreeButton;
    TextView textView;
    JSONObject data = new JSONObject();
    UniJSCallback callback;
    /**
     * Built in onCreate and applied in onViewCreated, which runs later, so it is set by the time
     * it is used.
     */
    SpannableString spannableString;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout's own root layout parameters are not applied.
        View dialogView = inflater.inflate(R.layout.dialog_privacy, null);
        agreeButton = dialogView.findViewById(R.id.agree);
        disagreeButton = dialogView.findViewById(R.id.disagree);
        textView = dialogView.findViewById(R.id.content);

        return dialogView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 上下文在 onCreate 时才可用
        spannableString = new SpannableString( getContext().getString(R.string.privacy) );

        // Characters 17 to 19 become a blue link reporting file1, since the end index 20 is
        // exclusive; setSpan throws if the string is shorter than 20 characters, so these offsets
        // must follow the resource text.
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {
                JSONObject result = new JSONObject();
                try {
                  result.put("code", "file1");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                // Keeps the callback alive so that the links and buttons can still report after
                // this tap.
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
            }
        }, 17, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Characters 30 to 32 become a second blue link reporting file2; the offsets must stay
        // within the string and clear of the first range.
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {
                JSONObject result = new JSONObject();
                try {
                  result.put("code", "file2");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
            }
        }, 30, 33, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 视图在 onCreateView 之后才存在
        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject result = new JSONObject();
                try {
                  result.put("code", "agree");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                // invoke is the final report for this callback, so the dialog closes right after
                // it.
                callback.invoke(result);
                dismiss();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject result = new JSONObject();
                try {
                  result.put("code", "disagree");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                callback.invoke(result);
                dismiss();
            }
        });

    }

    /**
     * Must be called before show; the dialog does not keep this callback across recreation.
     */
    public void setListener(UniJSCallback callback) {
        this.callback = callback;
    }
}
