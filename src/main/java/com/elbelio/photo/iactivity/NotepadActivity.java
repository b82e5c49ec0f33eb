/*
 * Manages the user's notes: pages a list from the server, adds or edits a note through a note
 * dialog, and deletes a note either from that dialog or after a long-click confirm. Note text is
 * passed through EncryptUtils.encrypt before upload. The click handlers set editMode and
 * selectedPos, and saveNote and deleteNote copy them into finals when a request starts. The reply
 * therefore updates the row that was chosen even if another click changes the fields in the
 * meantime. Paging works as elsewhere: page 0 replaces, later pages append, and a failed page
 * rolls back.
 */
package com.elbelio.photo.iactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.elbelio.photo.R;
import com.elbelio.photo.adapter.NoteAdapter;
import com.elbelio.photo.idata.NoteInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.iutil.EncryptUtils;
import com.elbelio.photo.iutil.HttpUtils;
import com.elbelio.photo.iutil.KeyBuilder;
import com.elbelio.photo.iutil.TextCallback;
import com.elbelio.photo.view.popup.AddNoteDialog;
import com.elbelio.photo.view.xlist.XListViewByAutoLoad;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NotepadActivity extends BaseActivityForPrivacy implements
		XListViewByAutoLoad.XListViewListener {
	private XListViewByAutoLoad listView;
	private NoteAdapter adapter;
	/**
	 * Holds only the latest parsed page; the adapter keeps all shown notes.
	 */
	private List<NoteInfo> noteList;

	/**
	 * Add mode posts a new note and inserts the reply at the top; edit mode posts with the note's
	 * record id and replaces the row at selectedPos.
	 */
	private static final int EDIT_MODE_ADD = 0;
	private static final int EDIT_MODE_EDIT = 1;

	private int pageNum = 0;
	/**
	 * Set just before each dialog opens and read by saveNote to choose the endpoint.
	 */
	private int editMode = 0;
	/**
	 * Adapter index, which is the list position minus one for the header.
	 */
	private int selectedPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		initViews();
		initListeners();
		loadNotes();
	}

	private void initViews() {
		toolbar_title.setText(R.string.notepad);
		toolbar_iv_right.setImageResource(R.drawable.ico_pen);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		listView = (XListViewByAutoLoad) findViewById(R.id.lv_note);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		adapter = new NoteAdapter(mContext, noteList);
		listView.setAdapter(adapter);
	}

	private void initListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets to add mode so an earlier edit cannot send this save to the edit endpoint
				// with an old position.
				editMode = EDIT_MODE_ADD;
				AddNoteDialog addNote = new AddNoteDialog();
				addNote.configure(mContext, "", editMode,
						new AddNoteDialog.NoteListener() {
							@Override
							public void onSubmit(String content, boolean delete) {
								// Empty text in add mode sends no request.
								if (!TextUtils.isEmpty(content)) {
									saveNote(content);
								}
							}
						});
				addNote.showDialog(getSupportFragmentManager(), "note");
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				editMode = EDIT_MODE_EDIT;
				// list positions are offset by the header view
				selectedPos = position - 1;
				// Tapping list position 3 opens the note at adapter index 2 with its current text
				// filled in.
				String content = adapter.getItems().get(selectedPos).getContent();
				AddNoteDialog addNote = new AddNoteDialog();
				addNote.configure(mContext, content, editMode,
						new AddNoteDialog.NoteListener() {
							@Override
							public void onSubmit(String content, boolean delete) {
								// The dialog's delete flag removes the selected note with no
								// confirm step; otherwise the edited text is saved, with no check
								// for empty text on this path.
								if (delete) {
									deleteNote();
								} else {
									saveNote(content);
								}
							}
						});
				addNote.showDialog(getSupportFragmentManager(), "note");
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long click sets selectedPos but leaves editMode unchanged, then asks for
				// confirmation before deleting.
				selectedPos = position - 1;
				showDeleteDialog();
				return true;
			}
		});
	}

	@Override
	public void onRefresh() {
		// Load-more is disabled while page 0 reloads; a successful reply re-enables it.
		listView.setPullLoadEnable(false);
		pageNum = 0;
		loadNotes();
	}

	@Override
	public void onLoadMore() {
		pageNum++;
		loadNotes();
	}

	private void loadNotes() {
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		params.put("pagenum", pageNum + "");
		params.put("isaes", "1");
		HttpUtils.post(mContext, "DDXMGetNoteList.ashx", params,
				new TextCallback() {
					@Override
					public void onResult(String content) {
						// -999 remains only for a reply that is not valid JSON, since a missing
						// "code" counts as 1.
						int code = -999;
						String des = "";
						try {
							JSONObject json = new JSONObject(content);
							code = json.optInt("code", 1);
							des = json.optString("des");
							if (code > 0) {
								String result = json.optString("result");
								noteList = JSON.parseArray(result, NoteInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (code > 0) {
								if (pageNum == 0) {
									adapter.setItems(noteList);
									listView.stopRefresh();
								} else {
									adapter.addList(noteList);
									listView.stopLoadMore();
								}
								listView.setPullLoadEnable(true);
							} else {
								if (!TextUtils.isEmpty(des)) {
									DialogUtils.showMessage(mContext, des);
								}
								if (code == -999) {
									DialogUtils.showMessage(mContext,
											R.string.connct_error);
								}
								listView.setPullLoadEnable(false);
								// A failed later page moves pageNum back one step, so going from 2
								// to 1 makes the next load-more request page 2 again; on page 0
								// only code 0 empties the list.
								if (pageNum > 0) {
									pageNum--;
								} else if (code == 0) {
									adapter.setItems(null);
								}
								listView.stopRefresh();
								listView.stopLoadMore();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void saveNote(String content) {
		// Copies are taken so the reply acts on the mode and row chosen when the request was sent,
		// not on later clicks.
		final int mode = editMode;
		final int pos = selectedPos;
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		// Only the encrypted form of the text is sent.
		params.put("content", EncryptUtils.encrypt(content));
		// The add endpoint is the default; edit mode switches to the edit endpoint and adds the
		// selected note's record id.
		String path = "DDXMAddNote.ashx";
		if (editMode == EDIT_MODE_ADD) {
			path = "DDXMAddNote.ashx";
		} else if (editMode == EDIT_MODE_EDIT) {
			path = "DDXMEditNote.ashx";
			params.put("recid", adapter.getItems().get(selectedPos).getRecID() + "");
		}

		HttpUtils.post(mContext, path, params, new TextCallback() {
			@Override
			public void onResult(String content) {
				int code = -999;
				String des = "";
				try {
					JSONObject json = new JSONObject(content);
					code = json.optInt("code", 1);
					des = json.optString("des");
					if (code > 0) {
						String result = json.optString("result");
						// The server returns the saved note, which either goes to the top of the
						// list or replaces the row at pos.
						NoteInfo info = JSON.parseObject(result, NoteInfo.class);
						if (mode == EDIT_MODE_ADD) {
							adapter.addItem(0, info);
						} else if (mode == EDIT_MODE_EDIT) {
							adapter.setItem(pos, info);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Errors are shown only on failure; a "des" sent with success is not displayed.
				if (code <= 0) {
					if (!TextUtils.isEmpty(des)) {
						DialogUtils.showMessage(mContext, des);
					}
					if (code == -999) {
						DialogUtils.showMessage(mContext, R.string.connct_error);
					}
				}
			}
		});
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_delete).setPositiveButton(
				R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteNote();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void deleteNote() {
		// Copied so removal hits the row chosen when the request began.
		final int pos = selectedPos;
		long time = new Date().getTime();
		Map params = new HashMap<>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + time);
		params.put("token", KeyBuilder.buildToken(time + "", mUserId));
		// The record id is read from the adapter at selectedPos when the request is built.
		params.put("recid", adapter.getItems().get(selectedPos).getRecID() + "");
		HttpUtils.post(mContext, "XMDelNote.ashx", params, new TextCallback() {
			@Override
			public void onResult(String content) {
				int code = -999;
				String des = "";
				try {
					JSONObject json = new JSONObject(content);
					code = json.optInt("code", 1);
					des = json.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (code > 0) {
					adapter.removeItem(pos);
				}
				// "des" is shown whether or not the delete succeeded.
				if (!TextUtils.isEmpty(des)) {
					DialogUtils.showMessage(mContext, des);
				}
				if (code == -999) {
					DialogUtils.showMessage(mContext, R.string.connct_error);
				}
			}
		});
	}
}
