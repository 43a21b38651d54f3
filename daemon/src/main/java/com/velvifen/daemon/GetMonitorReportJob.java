/*
 * Web-service job that returns a MonitorReport combining live state from the NotificationCenter
 * singleton with photo counts from the Repository.
 */
package com.velvifen.daemon;

import javax.ws.rs.core.Response;

public class GetMonitorReportJob extends DaemonWebServiceJob {

	private Repository repository = new Repository();
	
	public GetMonitorReportJob() {
		quiet = true;
	}
	
	@Override
	protected Response execute() throws Exception {
		NotificationCenter notificationCenter = NotificationCenter.getInstance();
		final MonitorReport report = new MonitorReport();
		
		// State, explanation and activity flags come from the notification center, while counts
		// and totals come from the repository.
		report.setState(notificationCenter.getState());
		report.setExplanation(notificationCenter.getExplanation());
		report.setPublishing(notificationCenter.isPublishing());
		report.setPublishedCount(repository.getPublishedPhotoCount());
		report.setPublishedTotal(repository.getPhotoCount());
		report.setArchiving(notificationCenter.isArchiving());
		report.setArchivedCount(repository.getArchivedPhotoCount());
		report.setArchivedTotal(repository.getArchivedPhotoTotal());
				
		return Response.ok(report).build();
	}

}
