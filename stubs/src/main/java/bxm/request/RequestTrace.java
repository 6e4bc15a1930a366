/* Stand-in for the framework that the web admin module runs in: stores request and response images in a table. */
package bxm.request;

import bxm.dft.context.SimpleSystemHeader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class RequestTrace {

	public enum MessageType {
		CHAR
	}

	/** Called by the container at start. */
	public static void createTable(DataSource dataSource) throws SQLException {
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS REQUEST_TRACE (UUID VARCHAR(64), KIND VARCHAR(8), IMAGE BLOB)");
		}
	}

	public boolean traceLargeRequestMessage(DataSource dataSource, ResolvedRequest request, byte[] image) {
		return insert(dataSource, request.header, "REQUEST", image);
	}

	public boolean traceResponseMessage(DataSource dataSource, ResolvedRequest request, ResolvedResponse response,
			byte[] image) {
		return insert(dataSource, request != null ? request.header : response.header, "RESPONSE", image);
	}

	private boolean insert(DataSource dataSource, ContextHeader header, String kind, byte[] image) {
		String uuid = header instanceof SimpleSystemHeader ? ((SimpleSystemHeader) header).getUuid() : null;
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection
						.prepareStatement("INSERT INTO REQUEST_TRACE (UUID, KIND, IMAGE) VALUES (?, ?, ?)")) {
			statement.setString(1, uuid);
			statement.setString(2, kind);
			statement.setBytes(3, image);
			return statement.executeUpdate() == 1;
		} catch (SQLException e) {
			return false;
		}
	}
}
