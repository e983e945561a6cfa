package dalvolor.printingframework;

/**
 * Plain holder of an id, name and address. The empty constructor leaves id at 0 and name and
 * address null.
 */
public class DeviceRecord {
    private int id;
    private String name;
    private String address;

    public DeviceRecord() {
    }

    public DeviceRecord(int id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
