/*
 * Callback that receives one downloaded model of the listener's type.
 */
package us.elririo.system;

public interface IOnResultListener <MODEL> {
    void onDownloaded(MODEL model);
}
