/*
 * Select field whose options are territory names but which stores territory ids. toStoredValue
 * maps a chosen name to its id text through TerritoryDao, and getValue maps the stored id back to
 * a name for display.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.TerritoryDao;

import java.util.List;

public class TerritoryTypeField extends SelectInputHelper {

	public TerritoryTypeField(Context context, FormHost form, FormItem field) {
		super(context, form, field);
	}

	@Override
	protected String toStoredValue(String inputValue) {
		if (TextUtils.isEmpty(inputValue)) {
			return null;
		} else {
			TerritoryDao territoryDao = TerritoryDao.getInstance(context
					.getApplicationContext());
			// The id becomes text by string concatenation, so id 12 is stored as "12".
			return territoryDao.getIdByName(inputValue) + "";
		}
	}

	@Override
	public String getValue() {

		if (field.hasRemoteValue()) {
			TerritoryDao territoryDao = TerritoryDao.getInstance(context
					.getApplicationContext());
			// A stored value of null, in any letter case, shows "No territory types". Any other
			// value must be numeric, or Long.parseLong throws NumberFormatException.
			if (field.getRemoteValue() != null
					&& !field.getRemoteValue().equalsIgnoreCase("null")) {

				return territoryDao.getNameById(Long.parseLong(field
						.getRemoteValue()));
			} else
				return "No territory types";
		} else
			return null;
	}

	@Override
	protected List<String> loadOptions() {
		TerritoryDao territoryDao = TerritoryDao.getInstance(context
				.getApplicationContext());
		return territoryDao.getMappedTerritoryNames();
	}
}
