package dalvolor.printingframework;

/**
 * Plain holder of a code, name and address. The empty constructor leaves code at 0 and name and
 * address null.
 */
public class DeviceRecord {
    private int code;
    private String name;
    private String address;

    public DeviceRecord() {
    }

    public DeviceRecord(int code, String name, String address) {
        this.code = code;
        this.name = name;
        this.address = address;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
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
