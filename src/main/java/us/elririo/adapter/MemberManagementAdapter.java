/*
 * Lists members through ModelAdapter, which handles view recycling and model binding. This
 * subclass only supplies a new MemberItem whenever a row needs one, whatever its position.
 */
package us.elririo.adapter;

import android.content.Context;

import java.util.List;

import us.elririo.model.MemberModel;
import us.elririo.view.MemberItem;

/**
 * 
 * Adapter used for member management screen.
 *
 */
public class MemberManagementAdapter extends ModelAdapter<MemberModel, MemberItem>{

	private static final String TAG = "AlertUsMemberManagementAdapter";

	public MemberManagementAdapter(Context context, List<MemberModel> objects) {
		super(context, objects);
	}

	@Override
	protected MemberItem createItem(int position) {
		return new MemberItem(getContext(), null);
	}
}
