/*
 * Lets controllers add and remove themselves from an activity's tracked set.
 */
package us.elririo.system;

public interface IControllersContainer {
    public void registerController(BaseActivityController<?,?> controller);
    public void unregisterController(BaseActivityController<?,?> controller);
}
