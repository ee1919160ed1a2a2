/*
 * Maps EFM record type names to constants, with ALL_TYPES standing for the "*" wildcard; allTypes
 * and getTexts include ALL_TYPES along with the four concrete types.
 */
package com.valsaria.common.efm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public enum EfmRecordType {
	ALL_TYPES("*"),
	METER_PERIODIC("EFM_METER_HISTORY_PERIODIC"),
	METER_CONFIGURATION("EFM_METER_CONFIGURATION"),
	METER_EVENT("EFM_METER_EVENT"),
	METER_ALARM("EFM_METER_ALARM");

	public static final Set<EfmRecordType> allTypes = new HashSet<>(Arrays.asList(EfmRecordType.values()));

	private final String text;

    private EfmRecordType(String text){
        this.text = text;
    }

    public String getText(){
        return text;
    }

    public static Set<String> getTexts(){
        return new HashSet<>(Arrays.asList(EfmRecordType.values()).stream().map(type -> type.getText()).collect(Collectors.toList()));
    }

    /**
     * Matches text exactly and case-sensitively, so "efm_meter_event" or a null argument returns
     * null rather than throwing.
     */
    public static EfmRecordType fromType(String type){
    	Optional<EfmRecordType> result =  Arrays.stream(EfmRecordType.values()).filter(t -> t.getText().equals(type)).findFirst();
    	if (result.isPresent()){
    		return result.get();
    	}
    	return null;
    }
}
