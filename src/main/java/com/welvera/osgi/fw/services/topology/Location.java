package com.welvera.osgi.fw.services.topology;

/**
 * A node of the installation's location tree, linked to its parent by parentId.
 */
public class Location {
    private Long id;

    private String name;

    private String description;

    private Long parentId;

    // Used by Gson, which reads locations from the DefaultTree JSON and from persistence.
    private Location() {
    }

    public Location(String name) {
        this.name = name;
    }

    public Location(String name, String description, Long parentId) {
        this.name = name;
        this.description = description;
        this.parentId = parentId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
