/*
 * Checks that EnumUtils.getValue matches a constant name in any letter case, and gives null rather
 * than throwing for an unknown name or for null.
 */
package com.dalrotor.intelligid.addin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrotor.intelligid.addin.model.enums.BorrowState;

import org.junit.Test;

public class EnumUtilsTest {

	@Test
	public void getValueMatchesTheNameInAnyCase() {
		assertEquals(BorrowState.NOT_BORROWED, EnumUtils.getValue(BorrowState.class, "not_Borrowed"));
		assertNull(EnumUtils.getValue(BorrowState.class, "LENT"));
		assertNull(EnumUtils.getValue(BorrowState.class, null));
	}
}
