/*
 * Tests the Repository against the embedded database, using one catalog that open() adds once
 * before all the tests. The checks cover lookup of volumes by UUID, lookup of collections and sets
 * by catalog and local id, and which originals the backup criteria pick and in what order. All
 * tests share the same Repository and its rows, so rows added by one test stay visible to the
 * others. No test but the criteria test adds photos, which is why that test can expect an empty
 * start.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvifen.common.model.PickFlag;
import com.velvifen.daemon.model.BackupCriteria;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Collection;
import com.velvifen.daemon.model.CollectionSet;
import com.velvifen.daemon.model.Photo;
import com.velvifen.daemon.model.Volume;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local record in the embedded database: the named queries of the volumes, collections and
 * sets, and the backup criteria's selection of originals.
 */
public class RepositoryTest {
	private static Repository repository;
	private static Catalog catalog;

	@BeforeClass
	public static void open() throws Exception {
		DaemonTestSupport.prepare();
		repository = new Repository();
		catalog = new Catalog();
		catalog.setLrcatPath("/catalogs/Main.lrcat");
		// Added before any test runs: the sets, collections and photos below read catalog.getId(),
		// and the test expects that id to exist once add has returned.
		repository.add(catalog);
	}

	@Test
	public void volumesAreFoundByUuidAndTheExternalOnesListed() throws Exception {
		Volume internal = volume("ROOT-UUID", "Macintosh HD", false);
		Volume external = volume("Backup", "Backup", true);
		assertEquals("Macintosh HD", repository.findVolume("ROOT-UUID").getName());
		// A set is compared, so the order in which the repository returns the ids does not matter.
		assertEquals(new HashSet<>(Arrays.asList("ROOT-UUID", "Backup")), repository.findAllVolumeIds());
		assertEquals(1, repository.findExternalVolumes().size());
		assertEquals("Backup", repository.findExternalVolumes().get(0).getUuid());

		// Only the external volume still has its metadata-updated flag set, so it is the next
		// updated one. Once it is deleted, no flagged volume is left and the lookup gives null.
		internal.setMetadataUpdated(false);
		repository.update(internal);
		assertEquals("Backup", repository.findNextUpdatedVolume().getUuid());
		repository.delete(external);
		assertNull(repository.findVolume("Backup"));
		assertNull(repository.findNextUpdatedVolume());
	}

	@Test
	public void collectionsAndSetsAreFoundByTheirCatalogAndLocalId() throws Exception {
		// A second catalog with no rows of its own. Lookups for local ids 50 and 51 through it
		// must miss, which shows that the catalog is part of the key.
		Catalog other = new Catalog();
		other.setLrcatPath("/catalogs/Other.lrcat");
		repository.add(other);

		CollectionSet set = new CollectionSet();
		set.setCatalogId(catalog.getId());
		set.setLocalId("50");
		set.setPath("Trips");
		set.setMetadataUpdated(true);
		repository.add(set);
		Collection collection = new Collection();
		collection.setCatalogId(catalog.getId());
		collection.setLocalId("51");
		collection.setPath("Trips/Rome");
		collection.setMetadataUpdated(true);
		repository.add(collection);

		assertEquals("Trips", repository.findCollectionSet(catalog, "50").getPath());
		assertNull(repository.findCollectionSet(other, "50"));
		// Id 51 is a collection, not a set, so the set lookup misses it: each kind is searched on
		// its own.
		assertNull(repository.findCollectionSet(catalog, "51"));
		assertEquals("Trips/Rome", repository.findCollection(catalog, "51").getPath());
		assertNull(repository.findCollection(other, "51"));
		assertEquals(new HashSet<>(Arrays.asList("50")), repository.findAllCollectionSetIds(catalog));
		assertEquals(new HashSet<>(Arrays.asList("51")), repository.findAllCollectionIds(catalog));
		assertTrue(repository.findAllCollectionIds(other).isEmpty());
		assertEquals("50", repository.findNextUpdatedCollectionSet().getLocalId());
		assertEquals("51", repository.findNextUpdatedCollection().getLocalId());
	}

	@Test
	public void criteriaSelectOriginalsByAnyOfTheirPartsNewestFirstSkippingMissingAndOfflineOnes() throws Exception {
		// Nothing pending and a zero total at first, because no test has added photos yet.
		assertNull(repository.findNextUpdatedOriginalPhoto());
		assertEquals(0, repository.getArchivedPhotoTotal());

		// Collections are one ", "-delimited string. Only photo 3 is in Trips/Rome. Capture times
		// grow with the id, so a higher id is newer.
		photo("1", 5, PickFlag.NEUTRAL, ", ", 1000);
		photo("2", 1, PickFlag.PICK, ", ", 2000);
		photo("3", 1, PickFlag.NEUTRAL, ", Trips/Rome, ", 3000);
		photo("4", 1, PickFlag.NEUTRAL, ", ", 4000);
		photo("5", 5, PickFlag.NEUTRAL, ", ", 5000);
		photo("6", 5, PickFlag.NEUTRAL, ", ", 6000);
		photo("7", 5, PickFlag.NEUTRAL, ", ", 7000);
		// Photo 5 loses its original, photo 6 goes offline and photo 7 is deleted. All three have
		// rating 5, so only these states keep them out of the selection.
		for (String id : Arrays.asList("5", "6", "7")) {
			Photo photo = repository.findPhoto(catalog, id);
			photo.setOriginalMissing(id.equals("5"));
			photo.setOriginalOffline(id.equals("6"));
			photo.setDeleted(id.equals("7"));
			repository.update(photo);
		}

		BackupCriteria criteria = new BackupCriteria();
		criteria.setFlagged(true);
		criteria.setRating(4);
		criteria.setCollection("rome");
		// a count without units selects nothing by itself
		criteria.setRecentCount(2);
		repository.add(criteria);

		// Expected picks, newest first: 3 by collection ("rome" matching Trips/Rome), 2 by its
		// pick flag, 1 by rating 5 ≥ 4. Photo 4 matches no criterion, and photos 5–7 are skipped.
		assertEquals("3", repository.findNextUpdatedOriginalPhoto().getLocalId());
		assertEquals("2", repository.findNextUpdatedOriginalPhoto().getLocalId());
		assertEquals("1", repository.findNextUpdatedOriginalPhoto().getLocalId());
		// The fourth call gives 3 again, so earlier calls leave the photos selectable.
		assertEquals("3", repository.findNextUpdatedOriginalPhoto().getLocalId());
		// the total counts missing and offline originals too, never deleted photos
		assertEquals(5, repository.getArchivedPhotoTotal());

		// Photo 4 matches no criterion, yet once it is archived it is listed with the pending 1–3
		// and gives an archived count of 1.
		Photo archived = repository.findPhoto(catalog, "4");
		archived.setArchived(true);
		archived.setOriginalUpdated(false);
		repository.update(archived);
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "4")), localIds(repository.findPendingOrArchivedOriginals()));
		assertEquals(1, repository.getArchivedPhotoCount());
		// Leaves no criteria in the shared repository.
		repository.delete(repository.getBackupCriteria());
	}

	/**
	 * Turns the photos into a set of local ids so that results can be compared without regard to
	 * order.
	 */
	private static HashSet<String> localIds(java.util.List<Photo> photos) {
		HashSet<String> ids = new HashSet<>();
		for (Photo photo : photos) {
			ids.add(photo.getLocalId());
		}
		return ids;
	}

	/**
	 * The volume is added already flagged as metadata-updated, so findNextUpdatedVolume can return
	 * it.
	 */
	private static Volume volume(String uuid, String name, boolean external) throws Exception {
		Volume volume = new Volume();
		volume.setUuid(uuid);
		volume.setName(name);
		volume.setExternal(external);
		volume.setMetadataUpdated(true);
		repository.add(volume);
		return volume;
	}

	/**
	 * Adds a photo of the shared catalog at Pictures/<id>.jpg, with its original flagged as
	 * updated so the criteria can select it.
	 */
	private static Photo photo(String localId, int rating, PickFlag flag, String collections, long captureTime) throws Exception {
		Photo photo = new Photo();
		photo.setCatalogId(catalog.getId());
		photo.setLocalId(localId);
		photo.setPath("Pictures/" + localId + ".jpg");
		photo.setRating(rating);
		photo.setFlag(flag);
		photo.setCollections(collections);
		photo.setCaptureTime(captureTime);
		photo.setOriginalUpdated(true);
		repository.add(photo);
		return photo;
	}
}
