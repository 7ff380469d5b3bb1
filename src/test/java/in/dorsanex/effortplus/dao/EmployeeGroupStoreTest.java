/*
 * Checks that EmployeeGroupStore narrows a comma-separated employee id list to the members of one
 * group. Membership is read from the employee_mapped_groupIds table on a provisioned device.
 */
package in.dorsanex.effortplus.dao;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.Provisioned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group narrows the employee list to its members; a group none of them is in narrows it to nobody. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeGroupStoreTest {

    @Test
    public void aGroupKeepsOnlyItsMembers() throws Exception {
        Context context = Provisioned.device();
        ContentValues member = new ContentValues();
        member.put("emp_id", 102);
        member.put("emp_mapped_group_ids", "7");
        // Only employee 102 is mapped, to group 7, so from "101,102" group 7 keeps "102" and group
        // 8 keeps nothing: an empty string, not null.
        CacheManager.getInstance(context).getCacheAlternate().insert("employee_mapped_groupIds", null, member);
        EmployeeGroupStore groups = EmployeeGroupStore.getInstance(context);
        assertEquals("102", groups.getEmployeeIdsInGroup(7, "101,102"));
        assertEquals("", groups.getEmployeeIdsInGroup(8, "101,102"));
    }
}
