package at.ixrelix.murl;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

/**
 * The GL view's connection to the soft keyboard. Committed text goes to the engine as a string,
 * the delete and enter keys as key codes. The render thread marks it active while it shows the
 * keyboard.
 */
public class MurlKeyInputConnection extends BaseInputConnection
{
	private final MurlGLView view;
	private boolean active = false;

	public MurlKeyInputConnection(MurlGLView view, boolean fullEditor)
	{
		super(view, fullEditor);
		this.view = view;
	}

	public synchronized boolean getActive()
	{
		return active;
	}

	public synchronized void setActive(boolean active)
	{
		this.active = active;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		if (view.isActive())
		{
			MurlJniBridge.KeyboardInputStr(view.getNativePlatform(), text.toString());
		}
		return true;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		for (int i = 0; i < beforeLength; i++)
		{
			sendCode(KeyEvent.KEYCODE_DEL);
		}
		return true;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_ENTER))
		{
			sendCode(keyCode);
		}
		return true;
	}

	@Override
	public boolean performEditorAction(int actionCode)
	{
		sendCode(KeyEvent.KEYCODE_ENTER);
		return true;
	}

	private void sendCode(int keyCode)
	{
		if (view.isActive())
		{
			MurlJniBridge.KeyboardInputCode(view.getNativePlatform(), keyCode);
		}
	}
}
