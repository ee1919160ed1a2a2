/*
 * Converts between gateway resource configs, which are Java records, and loose String-to-Object
 * maps, and applies map-based create, update and delete requests through resource handlers.
 * Records are immutable, so each update reads every component through its accessor, substitutes
 * values from the map and calls the canonical constructor to build a new instance. Incoming maps
 * first pass through coerceConfig, which turns secrets, Long fields and enum fields into the types
 * the record needs, before updateFields builds the record; the handler call is then awaited with
 * get(). In the other direction, toMapNoNull and toListNoNull flatten records for output with
 * secrets masked and nulls dropped.
 */
package com.valsaria.mqtt.common.gateway.resource.util;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultSingletonResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.handler.ResourceDescriptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.NamedResourceHandler;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.inductiveautomation.ignition.gateway.secrets.Plaintext;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtils {
    private static final Logger logger = LoggerFactory.getLogger(ResourceUtils.class);

  /**
   * Returns a copy of the record in which the component whose name matches fieldName, ignoring
   * case, is replaced by newValue and all others are copied through their accessors. Values and
   * parameter types are both collected in record-component order, which is the canonical
   * constructor's order. If no component matches, the copy equals the input; a newValue of the
   * wrong type makes the constructor call fail, surfacing as a RuntimeException.
   */
  public static <R> R updateField(R resource, String fieldName, Object newValue)  {
    try {
      Object[] args = Arrays.stream(resource.getClass().getRecordComponents())
              .map(component -> {
                      try {
                          return (component.getName().equalsIgnoreCase(fieldName)) ? newValue : component.getAccessor().invoke(resource);
                      } catch (Exception e) {
                          throw new RuntimeException(e);
                      }
                  })
              .toArray();

      Class<?>[] parameterTypes = Arrays.stream(resource.getClass().getRecordComponents())
              .map(component -> component.getAccessor().getReturnType())
                      .toArray(Class<?>[]::new);

      // Accessor return types equal the component types, so this lookup finds the canonical
      // constructor.
      R newResource = (R) resource.getClass()
              .getDeclaredConstructor(parameterTypes)
              .newInstance(args);
      return newResource;
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to update field: " + fieldName, e);
    }
  }

  /**
   * Builds a new record from fieldMap keyed by component name, ignoring case. With merge on,
   * components missing from the map keep their current value; with merge off they become null, and
   * newInstance rejects null for a primitive component such as boolean, which ends in the wrapping
   * RuntimeException. Keys that match no component are ignored.
   */
  public static <R> R updateFields(R resource, Map<String, Object> fieldMap, boolean merge)  {
    try {
      // The case-insensitive TreeMap lets a key "Name" match component "name"; if fieldMap holds
      // two keys differing only in case, one overwrites the other.
      Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      map.putAll(fieldMap);

      Object[] args = Arrays.stream(resource.getClass().getRecordComponents())
              .map(component -> {
                      try {
                          String fieldName = component.getName();
                          Object val = map.get(fieldName);
                          logger.trace("Updating field {} - component value: {}::{}, map value: {}::{}",
                                  fieldName, component.getAccessor().invoke(resource), component.getType(), val, val != null ? val.getClass() : null);
                          // Testing containsKey rather than the value lets an explicit null in the
                          // map replace the current value even when merging.
                          if (map.containsKey(fieldName)) {
                              return map.get(fieldName);
                          }
                          return (merge) ? component.getAccessor().invoke(resource) : null;
                      } catch (Exception e) {
                          throw new RuntimeException(e);
                      }
                  })
              .toArray();

      Class<?>[] parameterTypes = Arrays.stream(resource.getClass().getRecordComponents())
              .map(component -> component.getAccessor().getReturnType())
                      .toArray(Class<?>[]::new);

      R newResource = (R) resource.getClass()
              .getDeclaredConstructor(parameterTypes)
              .newInstance(args);

      return newResource;
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to update " + resource.getClass() + " fields", e);
    }
  }

  /**
   * Returns the value of the first key equal to "name" ignoring case; with no such key
   * findFirst().get() throws NoSuchElementException, and a null value makes toString throw
   * NullPointerException.
   */
  public static String getNameField(Map<String, Object> props) {
    String key = props.keySet()
            .stream()
            .filter(field -> field.equalsIgnoreCase("name"))
            .findFirst().get();

    return props.get(key).toString();
  }

  /**
   * Same lookup as getNameField for the key "description", with the same exceptions when it is
   * missing or null.
   */
  public static String getDescriptionField(Map<String, Object> props) {
    String key = props.keySet()
            .stream()
            .filter(field -> field.equalsIgnoreCase("description"))
            .findFirst().get();

    return props.get(key).toString();
  }

  public static <R> List<String> getResourceNames(NamedResourceHandler<R> handler) {
    return handler.getResources()
            .stream()
            .map(DecodedResource::name)
            .collect(Collectors.toList());
  }

  /**
   * With includeDisabled true every name is returned; with false only resources whose enabled() is
   * true.
   */
  public static <R> List<String> getResourceNames(NamedResourceHandler<R> handler,
                                                  boolean includeDisabled) {
    return handler.getResources()
            .stream()
            .filter(d -> includeDisabled || d.enabled())
            .map(DecodedResource::name).collect(Collectors.toList());
  }

  public static <R> R createNamedResource(DefaultNamedResourceHandler<R> handler,
                                                   String name,
                                                   Map<String, Object> config) throws Exception {
    return createNamedResource(handler, name, config, true, null);
  }

  /**
   * Starts from the handler's default record and merges the coerced config over it, so omitted
   * fields keep their defaults. The enabled flag is stored as an attribute and the description as
   * documentation only when non-null. get() blocks until the create completes and rethrows its
   * failure as ExecutionException; the record returned is the one passed to create.
   */
  public static <R> R createNamedResource(DefaultNamedResourceHandler<R> handler,
                                          String name,
                                          Map<String, Object> config,
                                          boolean enabled,
                                          String description) throws Exception {
    R resource = updateFields(handler.getDefaultResource(), coerceConfig(config, handler), true);

    handler.create(name, resource, null,
            (builder) -> {
              builder.putAttribute("enabled", enabled);
              if (description != null) {
                builder.setDocumentation(description);
              }
            }).get();

    return resource;
  }

  /**
   * Throws NoSuchElementException when no resource has that name. With merge on, config is laid
   * over the stored record; with merge off the default record is the starting point, but
   * updateFields then sets every component absent from config to null, so default values are not
   * kept either. The modify call is awaited before returning.
   */
  public static <R> R updateNamedResource(DefaultNamedResourceHandler<R> handler,
                                          String name,
                                          Map<String, Object> config,
                                          boolean merge) throws PushException, InterruptedException, ExecutionException, NoSuchElementException, Exception {
    Optional<DecodedResource<R>> foundResource = handler.findResource(name);

    if (foundResource.isEmpty()) {
      throw new NoSuchElementException(String.format("Could not find a resource with name '%s'", name));
    }

    // Update resource with new properties
    R resource = (merge) ? foundResource.get().config() : handler.getDefaultResource();
    Map<String, Object> newConfig = coerceConfig(config, handler);
    R updatedResource = updateFields(resource, newConfig, merge);

    handler.modify(name, updatedResource).get();

    return updatedResource;
  }

  /**
   * Always merges the coerced config over the current singleton record, then waits for
   * updateResource to finish.
   */
  public static <R> R updateSingletonResource(DefaultSingletonResourceHandler<R> handler,
                                          Map<String, Object> config) throws PushException,
          InterruptedException,
          ExecutionException,
          NoSuchElementException,
          Exception {

    // Update resource with new properties
    R currentResource = (R) handler.getResource();
    R resource = updateFields(currentResource, coerceConfig(config, handler), true);
    handler.updateResource(resource).get();

    return resource;
  }

  /**
   * Blocks until the delete finishes; failures arrive as ExecutionException.
   */
  public static <R> void deleteNamedResource(NamedResourceHandler<R> handler,
                                               String name) throws PushException, InterruptedException, ExecutionException {
    handler.delete(name).get();
  }

  public static <R> List<DecodedResource<R>> getFilteredResources(Predicate<DecodedResource<R>> predicate,
                                                               DefaultNamedResourceHandler<R> handler) {

    // Stream.toList returns an unmodifiable list.
    return handler.getResources().stream().filter(predicate).toList();
  }

  /**
   * Flattens a record into a mutable HashMap keyed by component name. Components whose type
   * SecretConfig is assignable to are replaced by the mask "******" without being read, enum
   * values become their toString() text, and null values are omitted, so a record holding ("a",
   * null) yields a single entry.
   */
  public static <R> Map<String, Object> toMapNoNull(R resource) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Map<String, Object> map = new HashMap<>();
	    RecordComponent[] rc = resource.getClass().getRecordComponents();
	    for (RecordComponent component : rc) {
	        if (component.getType().isAssignableFrom(SecretConfig.class)) {
			map.put(component.getName(), "******");
            } else {
			Object value = component.getAccessor().invoke(resource);
		    // Null values are left out of the map
	            if (value != null) {
			  map.put(component.getName(), (component.getType().isEnum()) ? value.toString() : value);
                      }
	    }
	    }

    return map;
  }

  /**
   * A null Optional throws NullPointerException, while an empty Optional or a reflection failure
   * is logged and returns null instead of throwing.
   */
  public static <R> Map<String, Object> toMapNoNull(Optional<DecodedResource<R>> optional) {
    Objects.requireNonNull(optional);
    try {
      return toMapNoNull(optional.get().config());
    }
    catch (Exception e) {
      logger.error("Failed to convert resource config to map", e);
      return null;
    }
  }

  /**
   * Builds one map per resource with toMapNoNull, then adds name, enabled and a non-null
   * description; these keys overwrite any record component of the same name.
   */
  public static <R> List<Map<String, Object>> toListNoNull(List<DecodedResource<R>> resources) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    List<Map<String, Object>> list = new ArrayList<>();
    for (DecodedResource<R> resource : resources) {
      Map<String, Object> map = toMapNoNull(resource.config());
      map.put("name", resource.name());
      map.put("enabled", resource.enabled());
      if (resource.description() != null) {
        map.put("description", resource.description());
      }

      list.add(map);
    }

    return list;
  }

  /**
   * Unlike toMapNoNull, keeps null values, leaves enums as enum objects and includes SecretConfig
   * components as they are.
   */
  public static <R> Map<String, Object> toMap(R resource) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Map<String, Object> map = new HashMap<>();
    RecordComponent[] rc = resource.getClass().getRecordComponents();
    for (RecordComponent component : rc) {
      map.put(component.getName(), component.getAccessor().invoke(resource));
    }
    
    return map;
  }

  /**
   * False when field is null, and also when only value is null, since String.equals(null) is
   * false.
   */
  public static boolean matchRef(String field, String value) {
    return field !=null && field.equals(value);
  }

  /**
   * Joins general messages, then per-field messages prefixed by the field name in brackets, all
   * separated by "; ". For example, general message "bad" plus field "port" with "required" gives
   * "bad; [port] required"; no errors give an empty string.
   */
  public static String formatValidationErrors(ValidationErrors errors) {
    StringBuilder sb = new StringBuilder();
    for (String msg: errors.messages()) {
      if (!sb.isEmpty()) {
        sb.append("; ");
      }
      sb.append(msg);
    }

    for (ValidationErrors.FieldValidationErrors field: errors.fieldMessages()) {
      for (String msg: field.messages()) {
        if (!sb.isEmpty()) {
          sb.append("; ");
        }
        sb.append("[").append(field.fieldName()).append("] ").append(msg);
      }
    }
    return sb.toString();
  }

  public record SampleRecord (@Description("Field One")
                              String fieldOne,
                              @Description("Field Two")
                              Integer fieldTwo,
                              @Description("Field Three")
                              boolean fieldThree) {}

  /**
   * Calls updateFields with merge off and only fieldOne in the map, then prints the result.
   */
  public static void main(String[] args) {
    SampleRecord sample = new SampleRecord("one", 2, true);

    Map<String, Object> fieldMap = new HashMap<>();
    fieldMap.put("fieldOne", "dkfjdkfldj");

    SampleRecord result = ResourceUtils.updateFields(sample, fieldMap, false);

    System.out.println("result: " + result);
  }

  /**
   * Returns a copy of config with values converted to the Java types the descriptor's record
   * components need, so updateFields can pass them to the canonical constructor. Only components
   * present with a non-null value are touched, and names are matched case-sensitively here, unlike
   * in updateFields; keys matching no component pass through unchanged. Any conversion failure is
   * rethrown as RuntimeException.
   */
  public static <R> Map<String, Object> coerceConfig(Map<String, Object> config,
                                                     ResourceDescriptor<R> desc) throws Exception {
    Map<String, Object> newMap = new HashMap<>(config);
    for (RecordComponent component : desc.getRecordComponents()) {
      try {
        String fieldName = component.getName();
        logger.trace("coerceConfig(): {} :: {}", fieldName, config.get(fieldName));
        // Only fields present in config with a non-null value are coerced.
        if (config.containsKey(fieldName) && config.get(fieldName) != null) {
          Object value = config.get(fieldName);
          logger.trace("\tfieldName={} -> Value: {} -> {}", fieldName, value, value.getClass().toString());
          // Convert password to SecretConfig. A Map value is treated as an already serialized
          // SecretConfig; any other value is encrypted as plaintext.
          if (SecretConfig.class.isAssignableFrom(component.getType())) {
            SecretConfig secretConfig = null;
            if (value instanceof Map) {
              // If the map cannot be read as a SecretConfig, null is stored for this field.
              secretConfig = getSecretConfig(value);
            } else {
              String passwordString = value.toString();
              Plaintext plaintext = Plaintext.fromString(passwordString, StandardCharsets.UTF_8);
              // Other values are encrypted as UTF-8 text by the gateway's system encryption
              // service and wrapped as an embedded SecretConfig, the same steps as
              // SecretUtils.createEmbeddedSecret.
              JsonElement ciphertext = desc.getContext().getSystemEncryptionService().encryptToJson(plaintext);
              secretConfig = SecretConfig.embedded(ciphertext);
            }
            newMap.put(fieldName, secretConfig);
          } else if (component.getType().isAssignableFrom(Long.class))  {
            newMap.put(fieldName, Long.valueOf(value.toString()));
          } else if (component.getType().isEnum()) {
            newMap.put(fieldName, desc.getEnumValue(fieldName, value));
          }
        }
        logger.trace("\t-> {}", newMap.get(fieldName));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    return newMap;
  }

  /**
   * Returns the parsed Jackson tree of a config.json found under dataDir at a path built from the
   * given parts, or null when no regular file exists there; read and parse errors propagate.
   */
  public static JsonNode getResourceConfig(File dataDir, String rootFolder, String moduleId, String resourceId, String resourceName) throws Exception {
    JsonNode jsonNode = null;

    String filePath = StringUtils.join(new String[] {
            rootFolder, moduleId, "/", resourceId, "/", resourceName, "/config.json"
    });

    File file = new File(dataDir, filePath);
    if (file.exists() && file.isFile()) {
      ObjectMapper mapper = new ObjectMapper();
      jsonNode = mapper.readTree(file);
    }

    return jsonNode;
  }

  private static SecretConfig getSecretConfig(Object maybeSecretConfig) {
    try {
      // It's possible for a Map to be passed in that was deserialized from something other than
      // a SecretConfig. Convert the object to a JSON tree and try to create a SecretConfig
      // from it. If that fails, null is returned.
      Gson gson = new Gson();
      JsonElement jsonElement = gson.toJsonTree(maybeSecretConfig);
      return SecretConfig.fromJsonTree(jsonElement); // will throw if not a full secretconfig
    } catch (Exception e) {
      logger.debug("{} cannot be converted to SecretConfig: ", maybeSecretConfig.toString());
      return null;
    }
  }
}
