/*
 * Holds a device id and its group path; SqlMapper.selectGroupPath fills it by aliasing the
 * group_path column to groupPath.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.bean;

public class BusinessInfo {

    private String did;
    private String groupPath;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getGroupPath() {
        return groupPath;
    }

    public void setGroupPath(String groupPath) {
        this.groupPath = groupPath;
    }
}
