/*
 * Holds a bike's details, with no getter or setter for id; Serializable lets a Vehicle be written
 * out along with any object that holds it.
 */
package com.renrovo.passenger.pojo;

import java.io.Serializable;

/**
 * A rider's bike: its type id and name, its plate and its colour.
 */
public class Vehicle implements Serializable {

    private String id;
    private String name;
    private String plate;
    private String color;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public Vehicle() {
    }

    /**
     * RestApi.requestTrackBooking calls this with a null id and the reply's name, plate and
     * colour.
     */
    public Vehicle(String id, String name, String plate, String color) {
        this.id = id;
        this.name = name;
        this.plate = plate;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
