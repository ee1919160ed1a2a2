/*
 * Migrates stored records into named resources and checks each encoded record against its resource
 * model along the way. Every constructor wraps the given encoder with wrapWithValidation before
 * passing it to the superclass, so validation happens inside record encoding. migrate walks the
 * table's rows, gives each row a unique name and hands it to the inherited migrateRecord. A
 * MigrationValidationException raised during that call marks the record as blocked instead of
 * ending the whole migration. The optional identity field only affects how unnamed rows are named.
 */
package com.valsaria.mqtt.common.gateway.record.migration;

import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.resourcecollection.ChangeOperation;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.inductiveautomation.ignition.gateway.config.migration.MigrationContext;
import com.inductiveautomation.ignition.gateway.config.migration.MigrationException;
import com.inductiveautomation.ignition.gateway.config.migration.NamedRecordMigrationStrategy;
import com.inductiveautomation.ignition.gateway.config.migration.RecordEncodingDelegate;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldBoolean;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SSelectMode;

public class DefaultNamedRecordMigrationStrategy extends NamedRecordMigrationStrategy {
	
	/**
	 * Null when built by the constructors that take no identity field, in which case migrate names
	 * unnamed rows "unknown" instead of by their id.
	 */
	private final IdentityField identityField;

	// Records without a name are named by their identity field
	public <R> DefaultNamedRecordMigrationStrategy(IdentityField identityField, RecordMeta<? extends PersistentRecord> meta,
							    SFieldString nameField, SFieldString descriptionField, SFieldBoolean enabledField,
							    ResourceType type, RecordEncodingDelegate encoder, Class<R> resourceClass, Gson gson, ResourceValidator<R> validator) {
		// The type parameter R ties resourceClass and validator together, so the wrapped encoder
		// parses the JSON into exactly the type the validator checks.
		super(meta, nameField, descriptionField, enabledField, type, wrapWithValidation(encoder, resourceClass, gson, validator));
		this.identityField = identityField;
	}
	
	// Records without a name are named "unknown"
	public <R> DefaultNamedRecordMigrationStrategy(RecordMeta<? extends PersistentRecord> meta,
							    SFieldString nameField, SFieldString descriptionField, SFieldBoolean enabledField,
							    ResourceType type, RecordEncodingDelegate encoder, Class<R> resourceClass, Gson gson, ResourceValidator<R> validator) {
		super(meta, nameField, descriptionField, enabledField, type, wrapWithValidation(encoder, resourceClass, gson, validator));
		this.identityField = null;
	}

	// Records without a name are named "unknown"
	public <R> DefaultNamedRecordMigrationStrategy(RecordMeta<? extends PersistentRecord> meta, ResourceType type,
							    RecordEncodingDelegate encoder, Class<R> resourceClass, Gson gson, ResourceValidator<R> validator) {
		super(meta, type, wrapWithValidation(encoder, resourceClass, gson, validator));
		this.identityField = null;
	}

	/**
	 * Wraps the record encoding delegate with a validator that verifies all
	 * migrated records can be successfully loaded into their resource model.
	 * If validation errors occur, an exception is thrown which will block that 
	 * record from being created on the server.
	 */
	private static <R> RecordEncodingDelegate wrapWithValidation(RecordEncodingDelegate inner, Class<R> resourceClass,
	                                                               Gson gson, ResourceValidator<R> validator) {
		// Encoding runs first, and the produced JSON is returned unchanged when validation passes;
		// validation only decides whether to throw.
		return context -> {
			JsonElement json = inner.encodeRecord(context);
			try {
				R resource = gson.fromJson(json, resourceClass);
				Optional<ValidationErrors> errors = validator.validate(resource);
				// An absent Optional and an empty error set both count as passing.
				if (errors.isPresent() && !errors.get().isEmpty()) {
					throw new MigrationValidationException(errors.get().toString());
				}
			} catch (MigrationValidationException e) {
				// Rethrown so that the generic catch below does not swallow it; only this
				// exception stops the record.
				throw e;
			} catch (Exception e) {
				// Any other failure, such as JSON that Gson cannot map onto resourceClass or a
				// validator that throws, is only logged, and the record still migrates with its
				// JSON.
				LoggerFactory.getLogger(DefaultNamedRecordMigrationStrategy.class)
					.warn("Could not validate migrated {} record: {}", resourceClass.getSimpleName(), e.getMessage());
			}
			return json;
		};
	}
	
	// Migrates every record, skipping those whose name was already migrated
	@Override
	public IdbMigrationStrategy.MigrationResult migrate(MigrationContext context) throws MigrationException {
	    List<ChangeOperation> changes = new ArrayList<>();
	    Set<String> names = new HashSet<>();
	    
	    PersistenceSession session = context.getPersistenceSession();
	    session.query(new SQuery<>(meta, SSelectMode.SALL)).forEach(persistentRecord -> {
	        String name = getName(persistentRecord);
	        // The name comes from the stored name first, then the identity value as text, then
	        // "unknown". For example, an unnamed row with id 42 becomes "42". Without an identity
	        // field every unnamed row becomes "unknown", so only the first of them migrates and
	        // the rest are reported as duplicates.
	        name = name != null ? name : identityField != null ? Long.toString(persistentRecord.getLong(identityField)) : "unknown";

	        log.trace("Migrating {} record: {}", meta.getTableName(), name);
	        // The first row with a name wins. Later rows with the same name are reported through
	        // the migration log and skipped, with the return acting as a continue inside forEach.
	        if(names.contains(name)) {
	        	context.getLog().strategyMessage("Duplicate record name found in %s: %s".formatted(meta.getTableName(), name));
	        	return;
	        }
	        // The name is reserved before migrateRecord runs, so a row that is then blocked by
	        // validation still keeps later rows of the same name from migrating.
	        names.add(name);
	        try {
	            Optional<ChangeOperation> changeOperation = migrateRecord(context, name, persistentRecord);
	            // An empty Optional adds no change, but the name stays taken.
	            changeOperation.ifPresent(changes::add);
	        } catch (MigrationValidationException e) {
	            // A blocked record is reported twice, once as a warning in the server log and once
	            // as a message in the migration log, and it produces no change operation.
	            log.warn("Skipping migration of {} record '{}': {}", meta.getTableName(), name, e.getMessage());
	            context.getLog().strategyMessage(
	                "Blocked %s record '%s' due to validation errors: %s".formatted(meta.getTableName(), name, e.getMessage()));
	        }
	    });
	
	    // Only records that produced a change operation contribute changes; the table names come
	    // from the superclass.
	    return new IdbMigrationStrategy.MigrationResult(changes, getTableNames());
	}
	
	/**
	 * A distinct type lets the wrapper rethrow it past its generic catch and lets migrate catch
	 * only validation blocks, so other exceptions still propagate.
	 */
	private static class MigrationValidationException extends RuntimeException {
		MigrationValidationException(String message) {
			super(message);
	    }
	}
}
