/*
 * Builds plain text listing pending or archived originals.
 */
package com.velvifen.daemon;

import com.velvifen.daemon.model.Photo;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Generates CSV of archived state
 */
public class GetArchivedReportJob extends DaemonWebServiceJob {

	private Repository repository = new Repository();
	
	protected String summarize() {
		return "Reporting on archived state";
	}

	@Override
	protected Response execute() throws Exception {
		StringBuilder buffer = new StringBuilder();
		
		List<Photo> photos = repository.findPendingOrArchivedOriginals();
		// The first line is the count, then one "uuid,STATE" line per photo, for example
		// "2\nu1,ARCHIVED\nu2,PENDING\n".
		buffer.append(photos.size());
		buffer.append("\n");

		for (Photo photo : photos) {
			buffer.append(photo.getUuid());
			buffer.append(",");
			if (photo.isArchived()) {
				buffer.append("ARCHIVED");
			} else {
				buffer.append("PENDING");
			}

			buffer.append("\n");
		}

		return Response.ok(buffer.toString()).build();
	}

}
