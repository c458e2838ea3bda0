/*
 * Callback that receives the loaded Country array.
 */
package us.elririo.activity.contact;

public interface IOnCountriesLoaded {
	void onCountriesLoaded(Country[] countrys);
}
