/*
 * Provides a select input whose options, displayed value and stored id all come from a database
 * store. Each call picks the store by the item's section spec id: FieldValueSpecStore2 when it is
 * null and FieldValueSpecStore3 otherwise. Each method fetches that store's singleton through the
 * host's application context, so loading, lookup and conversion agree as long as the item's
 * section spec id does not change.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.FieldValueSpecStore2;
import in.dorsanex.effortplus.dao.FieldValueSpecStore3;

import java.util.List;

/**
 * Options are stored in a database.
 */

public class DatabaseSource extends SelectInputHelper {

  /**
   * The same host and item given to the superclass; used here to choose a store and to reach the
   * application context.
   */
  private final FormHost host;
  private final FormItem item;

  public DatabaseSource(Context context, FormHost host, FormItem item) {
    super(context, host, item);
    this.host = host;
    this.item = item;
  }

  @Override
  protected String toStoredValue(String value) {
    // Maps a chosen option label to its stored id, looked up under the item's field spec id;
    // concatenating onto an empty string turns the returned id into text, e.g. an id of 42 is
    // stored as "42".
    String storedValue;
    if (item.getSectionSpecId() == null) {
      FieldValueSpecStore2 store = FieldValueSpecStore2.getInstance(host.getApplicationContext());
      //noinspection ConstantConditions
      storedValue = "" + store.findId(item.getFieldSpecId(), value);
    } else {
      FieldValueSpecStore3 store = FieldValueSpecStore3.getInstance(host.getApplicationContext());
      //noinspection ConstantConditions
      storedValue = "" + store.findIdByFieldAndValue(item.getFieldSpecId(), value);
    }
    return storedValue;
  }

  /**
   * Returns the selected value.
   *
   * @return  selected value.
   */
  @Override
  public String getValue() {
    // Reverse of toStoredValue: the remote value holds the id as decimal text, which
    // Long.parseLong turns into a number before the lookup; text that is not a number makes
    // parseLong throw NumberFormatException.
    if (item.hasRemoteValue()) {
      if (item.getSectionSpecId() == null) {
        FieldValueSpecStore2 store = FieldValueSpecStore2.getInstance(host.getApplicationContext());
        return store.getValueById(Long.parseLong(item.getRemoteValue()));
      } else {
        FieldValueSpecStore3 store = FieldValueSpecStore3.getInstance(host.getApplicationContext());
        return store.getValue(Long.parseLong(item.getRemoteValue()));
      }
    }
    return null;
  }

  @Override
  protected List<String> loadOptions() {
    // The option labels come from the same store that toStoredValue later searches, so a chosen
    // label can be mapped back to its id.
    if (item.getSectionSpecId() == null) {
      FieldValueSpecStore2 store = FieldValueSpecStore2.getInstance(host.getApplicationContext());
      return store.loadValuesForSpec(item.getFieldSpecId());
    } else {
      FieldValueSpecStore3 store = FieldValueSpecStore3.getInstance(host.getApplicationContext());
      return store.getValues(item.getFieldSpecId());
    }
  }
}
