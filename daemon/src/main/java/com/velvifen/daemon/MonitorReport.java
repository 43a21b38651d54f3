/*
 * JAXB-bound report of daemon status: a state with its explanation, plus whether publishing and
 * archiving are active, with done and total counters for each. Access is by field, so each private
 * field is written to XML under the monitorReport root element in the daemon namespace, and the
 * getters and setters only copy values.
 */
package com.velvifen.daemon;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "monitorReport", namespace = Daemon.NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorReport {
	private DaemonState state;
	private String explanation;
	private boolean publishing;
	/**
	 * Counters are longs, so they are not capped at int range; this class sets no relation between
	 * a count and its total.
	 */
	private long publishedCount;
	private long publishedTotal;
	private boolean archiving;
	private long archivedCount;
	private long archivedTotal;
	
	public DaemonState getState() {
		return state;
	}
	public void setState(DaemonState state) {
		this.state = state;
	}
	public String getExplanation() {
		return explanation;
	}
	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}
	public boolean isPublishing() {
		return publishing;
	}
	public void setPublishing(boolean publishing) {
		this.publishing = publishing;
	}
	public long getPublishedCount() {
		return publishedCount;
	}
	public void setPublishedCount(long publishedCount) {
		this.publishedCount = publishedCount;
	}
	public long getPublishedTotal() {
		return publishedTotal;
	}
	public void setPublishedTotal(long publishedTotal) {
		this.publishedTotal = publishedTotal;
	}
	public boolean isArchiving() {
		return archiving;
	}
	public void setArchiving(boolean archiving) {
		this.archiving = archiving;
	}
	public long getArchivedCount() {
		return archivedCount;
	}
	public void setArchivedCount(long archivedCount) {
		this.archivedCount = archivedCount;
	}
	public long getArchivedTotal() {
		return archivedTotal;
	}
	public void setArchivedTotal(long archivedTotal) {
		this.archivedTotal = archivedTotal;
	}
}
