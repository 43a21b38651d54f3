/*
 * Checks the XML that JAXB writes for the catalog record classes. Each record is marshalled with a
 * context built from its own runtime class, and the output is searched for a root element in
 * MasterCatalog.NS and for unqualified child elements with exact text. The photo record is also
 * read back and compared with the original, so its form must survive a round trip.
 */
package com.velvifen.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvifen.common.model.PickFlag;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/**
 * The XML form in which the records are sent to the master catalog.
 */
public class CatalogXmlTest {

	/**
	 * Builds a new JAXBContext on each call, bound to the record's runtime class, so any annotated
	 * record type can be passed; the default marshaller writes unindented output, which is why
	 * later checks expect adjacent elements.
	 */
	private static String marshal(Object record) throws Exception {
		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(record.getClass()).createMarshaller().marshal(record, xml);
		return xml.toString();
	}

	@Test
	public void aPhotoRecordIsItsFieldsInTheCatalogNamespaceAndReadsBackEqual() throws Exception {
		PhotoMetadata photo = new PhotoMetadata();
		photo.setCatalogUuid("cat");
		photo.setLocalId("7");
		photo.setUuid("PHOTO-7");
		photo.setPath("Pictures/a.jpg");
		photo.setRating(4);
		photo.setFlag(PickFlag.REJECT);
		photo.setCaptureTime(1577872800000L);
		// The leading and trailing separators must come through unchanged in the element text.
		photo.setKeywords(", sky, sea, ");
		photo.setCollections(", Trips/Rome, ");

		String xml = marshal(photo);
		assertTrue(xml, xml.contains("<ns2:photoMetadata xmlns:ns2=\"" + MasterCatalog.NS + "\">"));
		assertTrue(xml, xml.contains("<localId>7</localId>") && xml.contains("<flag>REJECT</flag>")
				&& xml.contains("<keywords>, sky, sea, </keywords>") && xml.contains("<captureTime>1577872800000</captureTime>"));

		// Unmarshals with a context for PhotoMetadata alone, so the cast holds only while the root
		// element maps to that class.
		PhotoMetadata read = (PhotoMetadata) JAXBContext.newInstance(PhotoMetadata.class).createUnmarshaller().unmarshal(new StringReader(xml));
		assertEquals(photo, read);
		assertEquals("cat", read.getCatalogUuid());
	}

	@Test
	public void aCollectionSetIsACollectionRecordMarkedAsSet() throws Exception {
		CollectionMetadata set = new CollectionMetadata();
		set.setLocalId("50");
		set.setPath("Trips");
		set.setName("Trips");
		set.setSet(true);
		String xml = marshal(set);
		assertTrue(xml, xml.contains("<ns2:collectionMetadata xmlns:ns2=\"" + MasterCatalog.NS + "\">"));
		assertTrue(xml, xml.contains("<path>Trips</path><name>Trips</name><set>true</set>"));

		FolderMetadata folder = new FolderMetadata();
		folder.setVolumeUuid("V");
		// Only volumeUuid is set, yet it is the first child, so unset null fields are left out
		// while leaf is written as false.
		assertTrue(marshal(folder).contains("<ns2:folderMetadata xmlns:ns2=\"" + MasterCatalog.NS + "\"><volumeUuid>V</volumeUuid><leaf>false</leaf>"));
	}
}
