/*
 * Lets a component register the listener that receives activity results.
 */
package us.elririo.activity.contact;

public interface IOnResultListenerSetup {
	void setOnResultListener(IOnActivityResultListener listener);
}
