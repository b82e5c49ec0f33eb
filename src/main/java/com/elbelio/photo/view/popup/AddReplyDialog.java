/*
 * Dialog fragment for a reply, prefilled with initialText. Submit hands non-blank text to the
 * listener and closes; cancel only closes. configure must run before showDialog, because
 * onCreateView reads the stored context, text and listener.
 */
package com.elbelio.photo.view.popup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.elbelio.photo.R;

/**
 * 留言输入框
 */
public class AddReplyDialog extends DialogFragment {

    public interface ReplyListener {
        /**
         * Called only with text that has at least one non-whitespace character.
         */
        void onReply(String content);
    }

    private Context context;
    private String initialText;
    private ReplyListener listener;

    public AddReplyDialog() {
    }

    public void configure(Context context, String initialText, ReplyListener listener) {
        this.context = context;
        this.initialText = initialText;
        this.listener = listener;
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_reply, container, false);
        final EditText etContent = (EditText) view.findViewById(R.id.et_dialog_content);
        etContent.setText(initialText);
        view.findViewById(R.id.btn_dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etContent.getText().toString();
                // The blank check uses the trimmed text, but the listener receives the original,
                // so " hi " is passed on with its spaces.
                if (TextUtils.isEmpty(content.trim())) {
                    Toast.makeText(context, R.string.view_dialog_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                listener.onReply(content);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
