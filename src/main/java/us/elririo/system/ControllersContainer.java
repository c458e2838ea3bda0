/*
 * Tracks one activity's running controllers and carries them across a configuration change.
 * onRetainNonConfigurationInstance detaches every controller and returns the set, and the next
 * container reads it back and reattaches each one to the new activity.
 */
package us.elririo.system;

import java.util.HashSet;

import us.elririo.activity.BaseActivity;

public class ControllersContainer implements IControllersContainer {
    private static final String TAG = "AlertUsControllersContainer";

    private HashSet<BaseActivityController<?,?>> mControllers;

    private BaseActivity mActivity;

    public ControllersContainer(BaseActivity context) {
        mActivity = context;

        // Reattach controllers retained across a configuration change
        mControllers = (HashSet<BaseActivityController<?,?>>) context.getLastCustomNonConfigurationInstance();
        // Null means nothing was retained, so tracking starts from an empty set.
        if (mControllers != null){
            for(BaseActivityController<?, ?> ctrl:mControllers){
                ctrl.attach(mActivity);
            }
        }
        else
            mControllers = new HashSet<BaseActivityController<?, ?>>();
    }

    @Override
    public void registerController(BaseActivityController<?,?> controller){
        mControllers.add(controller);
    }

    @Override
    public void unregisterController(BaseActivityController<?,?> controller){
        mControllers.remove(controller);
    }

    public Object onRetainNonConfigurationInstance(){
        for(BaseActivityController<?, ?> ctrl:mControllers){
            ctrl.detach();
        }

        return mControllers;
    }
}
