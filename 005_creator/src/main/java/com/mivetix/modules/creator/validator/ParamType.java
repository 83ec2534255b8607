package com.mivetix.modules.creator.validator;

/**
 * Identifies the expected type of a command parameter.
 */
public enum ParamType {
    /**
     * ParamInfo holds one of these per parameter, alongside its optional enumValues.
     */
    STRING,
    NUMBER,
    BOOLEAN,
    ENTITY,
    BLOCK,
    ITEM,
    COORDINATE,
    ROTATION,
    ENUM,
    COLOR,
    UUID,
    NBT,
    JSON,
    RESOURCE_LOCATION,
    GAMEMODE,
    SCOREBOARD_OBJECTIVE,
    PARTICLE,
    SOUND,
    INT_RANGE,
    FLOAT_RANGE
}
