// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.types;

import java.util.UUID;

public class PDataNode {

    private final String name;
    private final UUID nodeId;
    private String description;
    private String engineeringUnit;

    public PDataNode(UUID machineAdapterId, String name) {
        this(machineAdapterId, name, UUID.randomUUID());
    }

    public PDataNode(UUID machineAdapterId, String name, UUID nodeId) {
        this.name = name;
        this.nodeId = nodeId;
    }

    public String getName() {
        return name;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEngineeringUnit() {
        return engineeringUnit;
    }

    public void setEngineeringUnit(String engineeringUnit) {
        this.engineeringUnit = engineeringUnit;
    }
}
