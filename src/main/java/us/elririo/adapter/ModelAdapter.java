package us.elririo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import us.elririo.view.IModelViewItem;

/**
 * <p>
 * Adapter used to create view items that implement the IModelViewItem interface.
 * This basically prevents the repeatedly doing the same code over and over for
 * fragments or activities dealing with live lists.
 * </p>
 * 
 * <p>
 * Must be sure to implement the createItem function, which returns your instance
 * of a view item. The getView function is handled by this base
 * implementation.
 * </p>
 *
 * @param <MODEL> 
	The model type. E.g MemberModel
 * @param <VIEW> 
	The view item. E.g. MemberItem
 */
public abstract class ModelAdapter<MODEL, VIEW extends IModelViewItem<MODEL>> extends ArrayAdapter<MODEL>{

	//Tag
	private static final String TAG = "AlertUsModelAdapter";

	/**
	 * Resource id 0 is passed because getView builds rows through createItem and never inflates a
	 * layout.
	 */
	public ModelAdapter(Context context, List<MODEL> objects) {
		super(context, 0, objects);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VIEW view;

		if (convertView == null) {
			view = createItem(position);
		} else{
			// A recycled view is assumed to be a VIEW made by createItem. The cast is unchecked,
			// which is why the warning is suppressed.
			view = (VIEW) convertView;
		}

		view.setModel(getItem(position));
		// Every VIEW implementation must also be a View, or this cast throws.
		return (View)view;
	}

	/**
	 * Creates an item for this view
	 * @param position - the position of the item in the adapter
	 * @return
		The item view
	 */
	protected abstract VIEW createItem(int position);
}
