/*
 * Chat bubble for sent messages; it only supplies its layout, and inflation and binding happen in
 * BaseChatView.
 */
package us.elririo.view.chat;

import android.content.Context;
import android.util.AttributeSet;

import us.elririo.R;

public class ChatSendView extends BaseChatView {

	@SuppressWarnings("unused")
	private static final String TAG = "AlertUsChatReceivedView";
	
	public ChatSendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.chat_item_send;
	}
}
