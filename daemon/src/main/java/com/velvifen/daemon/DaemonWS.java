/*
 * Exposes the daemon's account, plan, catalog, selection-criteria and report operations as HTTP
 * endpoints at the service root. Every endpoint except healthcheck builds a job from its request
 * data, passes it to the inherited execute method and returns that Response.
 */
package com.velvifen.daemon;

import com.velvifen.common.AbstractWebService;
import com.sun.jersey.spi.resource.Singleton;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * A single instance serves every request. Each endpoint delegates its work to a job through
 * execute.
 */
@Singleton
@Path("/")
public class DaemonWS extends AbstractWebService {

	@Path("isAuthorized")
	@GET
	public Response isAuthorized() throws Exception {
		return execute(new IsAuthorizedJob());
	}
	
	@Path("authorizeAccount")
	@POST
	public Response authorizeAccount(
			@FormParam("username") String username,
			@FormParam("password") String password) throws Exception {
		// The username and password come from form fields and reach the job as given, so a field
		// that is absent arrives as null.
		return execute(new AuthorizeAccountJob(username, password));
	}
		
	@Path("forgetAccountAuthorization")
	@POST
	public Response forgetAccountAuthorization() throws Exception {
		return execute(new ForgetAccountAuthorizationJob());
	}
	
	@Path("plan")
	@GET
	public Response getPlan() throws Exception {
		return execute(new GetPlanJob());
	}
	
	@Path("checkCatalog")
	@POST
	public Response checkCatalog(String path) throws Exception {
		return execute(new CheckCatalogJob(path));
	}
	
	@Path("addCatalog")
	@POST
	public Response addCatalog(String path) throws Exception {
		// Adding a catalog means starting to monitor it.
		return execute(new MonitorCatalogJob(path));
	}
	
	@Path("criteria")
	@POST
	public Response specifyCriteria(
			@FormParam("everything") boolean everything,
			@FormParam("flagged") Boolean flagged,
			@FormParam("minRating") Integer minRating,
			@FormParam("recentCount") Integer recentCount,
			@FormParam("recentUnits") String recentUnits,
			@FormParam("collectionQuery") String collection) throws Exception {
		return execute(new SpecifyCriteriaJob(everything, flagged, minRating, recentCount, recentUnits, collection));
	}	
	
	@Path("archivedReport")
	@GET
	public Response getArchivedReport() throws Exception {
		return execute(new GetArchivedReportJob());
	}
	
	@Path("monitorReport")
	@GET
	public Response getMonitorReport() throws Exception {
		return execute(new GetMonitorReportJob());
	}
	
	/**
	 * Skipping execute lets this answer without creating any job.
	 */
	@GET
	@Path("healthcheck")
	public Response healthCheck() {
		// Does the minimum necessary to determine if the daemon is running
		return Response.ok().build();
	}
}
