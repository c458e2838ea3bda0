/*
 * Lets a view item receive the model object it should display, typed by MODEL.
 */
package us.elririo.view;

public interface IModelViewItem<MODEL> {
    public abstract void setModel(MODEL model);
}
