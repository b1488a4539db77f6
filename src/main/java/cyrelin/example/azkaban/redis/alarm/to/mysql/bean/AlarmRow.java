/*
 * A plain mutable bean with no logic: each field has a bare getter and setter, nothing is checked
 * or derived, and whatever a caller sets is what gets written. The numeric members are wrapper
 * types, so a member left unset stays null rather than becoming 0, which lets one class serve both
 * tables even though car_alarm_day fills only some members.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.bean;

import java.util.Date;

/**
 * Row of alarm (all members) or of car_alarm_day (did, total and the last* members), as written
 * by SqlMapper's REPLACE statements and read back by SqlMapper.selectByDid.
 */
public class AlarmRow {

    private String did;
    private String code;
    private Integer level;
    private String name;
    /**
     * Count of alarms for the row; in CqrcRunnerTest three Redis keys of code 1001 give a total of
     * 3.
     */
    private Integer total;
    /**
     * In CqrcRunnerTest this reads back as 10:05, the end time of the alarm with the latest start,
     * not of the alarm inserted last.
     */
    private Date lastTime;
    private String lastAddress;
    private Double lastLon;
    private Double lastLat;
    /**
     * JSON text rather than a list; CqrcRunner3Test reads it back as an array of objects whose
     * first member is "startTime".
     */
    private String alarmList;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastAddress() {
        return lastAddress;
    }

    public void setLastAddress(String lastAddress) {
        this.lastAddress = lastAddress;
    }

    public Double getLastLon() {
        return lastLon;
    }

    public void setLastLon(Double lastLon) {
        this.lastLon = lastLon;
    }

    public Double getLastLat() {
        return lastLat;
    }

    public void setLastLat(Double lastLat) {
        this.lastLat = lastLat;
    }

    public String getAlarmList() {
        return alarmList;
    }

    public void setAlarmList(String alarmList) {
        this.alarmList = alarmList;
    }
}
