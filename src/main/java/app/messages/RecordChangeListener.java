package app.messages;

import com.lornevex.android.apps.lifering.AppConstants.FovShape;
import com.lornevex.android.apps.lifering.AppConstants.SourceType;

/**
 * RecordChangeListener receives changes of a record; here every callback does nothing.
 */
public class RecordChangeListener { 

	

	/**
	 * On latitude changed.
	 *
	 * @param latitude the latitude
	 */
	public void onLatitudeChanged(double latitude) {
		
	}
	
	/**
	 * On longitude changed.
	 *
	 * @param longitude the longitude
	 */
	public void onLongitudeChanged(double longitude) {
		
	}

	/**
	 * On category changed.
	 *
	 * @param aSTemplate the source type
	 */
	public void onCategoryChanged(SourceType aSTemplate) {
		
	}

	/**
	 * On status changed.
	 *
	 * @param status the status
	 */
	public void onStatusChanged(FovShape status) {
		
	}




}
