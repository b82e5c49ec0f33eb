/*
 * Dialog fragment for note text, prefilled with initialText. Submit passes non-blank text to the
 * listener with delete false; delete, shown only in edit mode, passes the current text with delete
 * true; cancel only closes. configure must be called before showDialog, because onCreateView reads
 * the stored context, text, mode and listener.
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
 * 备忘录新增/编辑框；编辑模式(editMode == 1)下多一个删除按钮
 */
public class AddNoteDialog extends DialogFragment {

    public interface NoteListener {
        /**
         * delete is true only for the delete button, and content is whatever the field holds at
         * that moment.
         */
        void onSubmit(String content, boolean delete);
    }

    /**
     * Any other editMode value hides the delete button.
     */
    private static final int EDIT_MODE_EDIT = 1;

    private Context context;
    private String initialText;
    private int editMode;
    private NoteListener listener;

    public AddNoteDialog() {
    }

    public void configure(Context context, String initialText, int editMode, NoteListener listener) {
        this.context = context;
        this.initialText = initialText;
        this.editMode = editMode;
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
        View view = inflater.inflate(R.layout.dialog_add_note, container, false);
        final EditText etContent = (EditText) view.findViewById(R.id.et_dialog_content);
        etContent.setText(initialText);
        view.findViewById(R.id.btn_dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etContent.getText().toString();
                // Whitespace-only text counts as empty: a toast is shown and the dialog stays
                // open.
                if (TextUtils.isEmpty(content.trim())) {
                    Toast.makeText(context, R.string.view_dialog_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                listener.onSubmit(content, false);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View delete = view.findViewById(R.id.btn_dialog_delete);
        delete.setVisibility(editMode == EDIT_MODE_EDIT ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete skips the blank check, so content may be empty.
                listener.onSubmit(etContent.getText().toString(), true);
                dismiss();
            }
        });
        return view;
    }
}
