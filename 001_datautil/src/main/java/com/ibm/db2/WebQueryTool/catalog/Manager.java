/*
 * Looks up one saved object by owner, name and type with a prepared query. It answers with a
 * CatObject whose text is empty when nothing matches or the lookup fails.
 */
package com.ibm.db2.WebQueryTool.catalog;

import com.ibm.db2.WebQueryTool.UserConnection;
import com.ibm.db2.WebQueryTool.util.WQUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The catalog of saved objects (type 2 a saved result in WQML, type 4 a saved query),
 * kept in the table WQCATALOG that catalog.sql beside this class creates.
 */
public class Manager {

	public Manager() {
	}

	/** The saved object named OWNER.NAME of the given type; flag has no meaning here. */
	public final CatObject getObject(UserConnection uc, String name, int type, boolean flag) {
		String obj = "";
		String[] n = WQUtil.split(name, ".");
		// The name must split into exactly two tokens on '.': ADM.Q1 gives OWNER ADM and NAME Q1,
		// while Q1 or A.B.C returns an empty object without querying.
		if (n.length != 2)
			return new CatObject(obj);
		try (PreparedStatement ps = uc.getCon().prepareStatement(
				"SELECT OBJ FROM WQCATALOG WHERE OWNER = ? AND NAME = ? AND TYPE = ?")) {
			ps.setString(1, n[0]);
			ps.setString(2, n[1]);
			ps.setInt(3, type);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read, and a null OBJ keeps the empty text.
			if (rs.next() && rs.getString(1) != null)
				obj = rs.getString(1);
			rs.close();
		} catch (SQLException e) {
			System.out.println("Manager.getObject: SQLException " + e.getMessage());
		}
		return new CatObject(obj);
	}
}
