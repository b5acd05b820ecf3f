/*
 * Connects a button to Android speech recognition, either held down (onTouch) or tapped once to
 * start and once to stop (onClick); both paths go through startListening and stopListening, which
 * keep the listening flag and the button label in step. The recognizer made in the constructor
 * reports back to this object: onResults inserts the best transcript at the EditText cursor, and
 * onError clears the flag, restores the label and shows a toast.
 */
package com.belribex.taskkiller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 语音输入:按住按钮说话,松开后把识别的文字插入到光标处
 *
 */
public class VoiceButtonListener implements View.OnClickListener, View.OnTouchListener, RecognitionListener {
	Activity ctx;
	Button btnVoice;
	EditText edtTarget;
	SpeechRecognizer recognizer;
	boolean listening = false;

	public VoiceButtonListener(Activity ctx, Button btnVoice, EditText edtTarget) {
		this.ctx = ctx;
		this.btnVoice = btnVoice;
		this.edtTarget = edtTarget;
		recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
		recognizer.setRecognitionListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startListening();
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopListening();
		}
		// Returning true consumes every touch, so the view's own click handling never runs for it
		// and a press cannot also toggle through onClick.
		return true;
	}

	/**
	 * 不能按住时(如键盘操作),点击一次开始,再点击一次结束
	 */
	@Override
	public void onClick(View v) {
		if (listening) {
			stopListening();
		} else {
			startListening();
		}
	}

	private void startListening() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Recognition is always requested in Simplified Chinese, whatever the device locale.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		recognizer.startListening(intent);
		listening = true;
		btnVoice.setText("松开结束");
	}

	private void stopListening() {
		recognizer.stopListening();
		listening = false;
		btnVoice.setText("语音");
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (list == null || list.isEmpty()) {
			return;
		}
		// The result list is ordered by confidence, so index 0 is the best guess.
		String toAppend = list.get(0);
		int start = edtTarget.getSelectionStart();
		StringBuilder text = new StringBuilder(edtTarget.getText());
		// Example: text "abc" with the cursor at 2 and result "xy" becomes "abxyc", and the cursor
		// then moves to 4, just after the inserted words.
		text.insert(start, toAppend);
		edtTarget.setText(text);
		edtTarget.setSelection(start + toAppend.length());
	}

	@Override
	public void onError(int error) {
		listening = false;
		btnVoice.setText("语音");
		Toast.makeText(ctx, "没有听清,请再说一遍", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
