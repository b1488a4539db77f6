/*
 * MyBatis mapper for the SQL the runners issue against the alarm and car_alarm_day tables. The
 * writes use REPLACE, so a row whose key already exists is overwritten rather than duplicated. The
 * two date-prefix deletes on updateTime decide which car_alarm_day rows survive a run.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmRow;
import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.BusinessInfo;

@Component
@Mapper
public interface SqlMapper {

    /**
     * Builds one multi-row REPLACE from the list and stamps updateTime with the database's now();
     * callers pass a non-empty list, since an empty foreach would leave VALUES with no rows.
     */
    @Update({
            "<script>",
            "REPLACE INTO alarm ",
            "        (did, code, `level`, name, total, lastTime, lastAddress, lastLon, lastLat, updateTime, alarmList) ",
            "        VALUES ",
            "        <foreach item=\"item\" collection=\"alarmRows\" separator=\",\"> ",
            "            (#{item.did}, #{item.code}, #{item.level}, #{item.name}, #{item.total}, ",
            "            #{item.lastTime},#{item.lastAddress}, #{item.lastLon}, #{item.lastLat}, now(), #{item.alarmList}) ",
            "        </foreach>",
            " </script>"
    })
    void replaceIntoAlarm(@Param("alarmRows") List<AlarmRow> alarmRows);


    /**
     * The same multi-row REPLACE for car_alarm_day, without code, level, name or alarmList.
     */
    @Update({
            "<script>",
            "REPLACE INTO car_alarm_day ",
            "        (did, total, lastTime, lastAddress, lastLon, lastLat, updateTime) ",
            "        VALUES ",
            "        <foreach item=\"item\" collection=\"alarmRows\" separator=\",\"> ",
            "            (#{item.did}, #{item.total}, #{item.lastTime},#{item.lastAddress}, #{item.lastLon}, #{item.lastLat}, now()) ",
            "        </foreach>",
            "</script>"
    })
    void replaceIntoCarAlarm(@Param("alarmRows") List<AlarmRow> alarmRows);

    /**
     * select * is mapped onto AlarmRow by column name.
     */
    @Select({
            "<script>",
            "select * from car_alarm_day where did = #{did}",
            "</script>"
    })
    public AlarmRow selectByDid(@Param("did") String did);


    /**
     * Removes every row whose updateTime text does not start with dateStr, so a yyyy-MM-dd value
     * keeps only rows written that day.
     */
    @Update({
            "<script>",
            "delete from car_alarm_day where updateTime not like concat(#{dateStr},'%')",
            "</script>"
    })
    void delHistory(@Param("dateStr") String dateStr);

    @Update({
            "<script>",
            "delete  from car_alarm_day",
            "</script>"
    })
    void delAll();

    /**
     * The opposite prefix match: a yyyy-MM-dd HH value clears only the rows written during that
     * hour.
     */
    @Delete("delete FROM `car_alarm_day` where updateTime like concat(#{dateStr},'%')")
    void deleteCarAlarmCurrentHour(@Param("dateStr") String dateStr);

    /**
     * Returns only business_info rows whose group_path begins with the fixed literal prefix in the
     * query.
     */
    @Select({
            "<script>",
            "select did, group_path as groupPath from business_info where group_path like '#1#e8838d9ce62a472c9bb9200c66242936%'",
            "</script>"
    })
    List<BusinessInfo> selectGroupPath();
}
