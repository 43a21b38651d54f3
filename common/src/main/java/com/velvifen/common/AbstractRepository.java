/*
 * Persists, merges or removes entities, each call opening its own EntityManager and transaction
 * from the shared factory and closing it before it returns, so no entity stays managed between
 * calls. Failures are rolled back, logged through formatMsg and rethrown unchanged; subclasses can
 * prefix log lines by overriding formatMsg.
 */
package com.velvifen.common;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

/**
 * Writes entities, each call in its own EntityManager and transaction.
 */
public abstract class AbstractRepository {
	private static final Log log = new Log(AbstractRepository.class);

	private final EntityManagerFactory entityManagerFactory;

	protected AbstractRepository(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Persists a new object; it has its generated id afterwards.
	 */
	public void add(Object object) throws Exception {
		write(object, Operation.ADD);
	}

	public void update(Object object) throws Exception {
		write(object, Operation.UPDATE);
	}

	/**
	 * Removes the stored copy of the object.
	 */
	public void delete(Object object) throws Exception {
		write(object, Operation.DELETE);
	}

	private enum Operation {
		ADD, UPDATE, DELETE
	}

	private void write(Object object, Operation operation) throws Exception {
		EntityManager em = entityManagerFactory.createEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			if (operation == Operation.ADD) {
				em.persist(object);
			} else if (operation == Operation.UPDATE) {
				// merge copies the detached object's state onto a managed instance and leaves the
				// argument detached; for entities with a @Version field, a stale copy makes the
				// write fail.
				em.merge(object);
			} else {
				// remove needs a managed instance, so the row is looked up again by the object's
				// identifier in this EntityManager; when none is found nothing is removed and the
				// commit still succeeds.
				Object stored = em.find(object.getClass(), entityManagerFactory.getPersistenceUnitUtil().getIdentifier(object));
				if (stored != null) {
					em.remove(stored);
				}
			}
			tx.commit();
		} catch (Exception e) {
			// A failed commit may already have ended the transaction, so rollback runs only while
			// it is still active.
			if (tx.isActive()) {
				tx.rollback();
			}
			logError(operation + " of " + object + " failed: " + e);
			throw e;
		} finally {
			em.close();
		}
	}

	protected void logTrace(String msg) {
		log.trace(formatMsg(msg));
	}

	protected void logDebug(String msg) {
		log.debug(formatMsg(msg));
	}

	protected void logInfo(String msg) {
		log.info(formatMsg(msg));
	}

	protected void logWarn(String msg) {
		log.warn(formatMsg(msg));
	}

	protected void logError(String msg) {
		log.error(formatMsg(msg));
	}

	protected String formatMsg(String msg) {
		return msg;
	}
}
