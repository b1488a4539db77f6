/*
 * Copies the day's alarm data from Redis into MySQL at startup, in two passes that run one after
 * the other. The first pass reads string keys per device and fault code, keeps only codes whose
 * configured level is 3, and writes one summary row per device and code, with the full alarm list
 * as JSON. The second pass reads one hash of per-vehicle alarms for today, sorts it by alarm time,
 * and splits devices by their group path. Rows are then bulk-written through SqlMapper, and the
 * hash from seven days earlier is deleted.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmInfo;
import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmRow;
import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.BusinessInfo;
import cyrelin.example.azkaban.redis.alarm.to.mysql.mapper.SqlMapper;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Active when alarm.runner equals CqrcRunner3 or when the property is not set at all.
 */
@Component
@ConditionalOnProperty(name = "alarm.runner", havingValue = "CqrcRunner3", matchIfMissing = true)
public class CqrcRunner3 implements CommandLineRunner {

    final SqlMapper sqlMapper;

    final StringRedisTemplateExt stringRedisTemplateExt;

    Log log = LogFactory.get();

    ObjectMapper objectMapper = new ObjectMapper();


    public CqrcRunner3(SqlMapper sqlMapper, StringRedisTemplateExt stringRedisTemplateExt) {
        this.sqlMapper = sqlMapper;
        this.stringRedisTemplateExt = stringRedisTemplateExt;
    }
    @Value("${alarm.config.url}")
    String alarmConfigUrl;

    @Value("${parse.address.url}")
    String parseAddressUrl;
    @Override
    public void run(String... args) throws Exception {
        // Both passes run once, in this order, when the Spring Boot application starts.
        syncOldAlarm();
        syncCarAlarmInfo();
    }

    public void syncOldAlarm() throws IOException {
        log.info("syncOldAlarm开始");
        // Each row parsed from the configuration fetched from alarmConfigUrl is indexed by its
        // 故障编码 value; if two rows share a code, the later one replaces the earlier.
        List<Map<String, String>> alarmConfig = CqrcRunner.readAlarmConfig(HttpUtil.get(alarmConfigUrl));
        Map<String, Map<String, String>> alarmMap = new HashMap<>();
        alarmConfig.forEach(m -> {
            alarmMap.put(m.get("故障编码"), m);
        });
        // Matches keys whose third and fourth segments are a device id and a fault code and whose
        // fifth segment starts with today's yyyyMMdd.
        String keyPattern = "ne:alarm:*:*:" + new DateTime().toString("yyyyMMdd") + "*";
        log.info("从redis中取 {} 的设备编号集合", keyPattern);
        List<String> keys = new ArrayList<>();
        keys.addAll(stringRedisTemplateExt.keys(keyPattern));
        log.info("从Redis中取到 {} 个key", keys.size());
        log.info("通过keys取数据");
        Map<String, String> m = stringRedisTemplateExt.mgetByKeys(keys);
        log.info("取到 {} 条数据", m.size());
        log.info("循环所有数据，生成新对象");

        Map<String, Map<String, List<String>>> nm = new HashMap<>();

        m.forEach((k, v) -> {
            // Blank values are skipped, so a key with an empty value produces no list entry.
            if (StrUtil.isNotBlank(v)) {
                // Example: key "ne:alarm:D1:C7:..." splits into ["ne","alarm","D1","C7",...],
                // giving did D1 and code C7; the values are grouped as device, then code, then a
                // list.
                String[] kk = k.split(":");
                String did = kk[2];
                String code = kk[3];
                Map<String, List<String>> didMap = nm.get(did);
                if (MapUtil.isEmpty(didMap)) {
                    didMap = new HashMap<>();
                    nm.put(did, didMap);
                }
                List<String> codeList = didMap.get(code);
                if (CollectionUtil.isEmpty(codeList)) {
                    codeList = new ArrayList<>();
                    didMap.put(code, codeList);
                }
                codeList.add(v);
            }
        });
        log.info("生成新对象完毕");
        log.info("排序新对象");
        // 排序
        nm.forEach((k, m1) -> {
            m1.forEach((k1, l) -> {
                // Natural String order, so after sorting, the last element of each list is the
                // greatest string.
                l.sort((o1, o2) -> {
                    return o1.compareTo(o2);
                });
            });
        });
        log.info("排序新对象完毕");
        //过滤数据
        log.info("处理数据");
        nm.forEach((did, codeMap) -> {
            List<AlarmRow> alarmRows = new ArrayList<>();
            codeMap.forEach((code, alarms) -> {
                Map<String, String> config = alarmMap.get(code);
                if (MapUtil.isNotEmpty(config)) {
                    // Throws NumberFormatException if 故障等级 is not an integer; codes missing from
                    // the configuration are ignored.
                    int level = Integer.parseInt(config.get("故障等级"));
                    if (level == 3) {
                        List<AlarmInfo> alarmInfos = new ArrayList<>();
                        alarms.forEach(alarm -> {
                            // Each value must have at least six "_"-separated fields, otherwise
                            // the index lookups throw.
                            String[] info = alarm.split("_");
                            alarmInfos.add(new AlarmInfo(info[0], info[1], info[2], info[3], info[4], info[5]));

                        });
                        if (CollectionUtil.isNotEmpty(alarmInfos)) {
                            // Location and time for the row come from the last element of the
                            // sorted list.
                            AlarmInfo alarmInfo = alarmInfos.get(alarmInfos.size() - 1);
                            AlarmRow alarmRow = new AlarmRow();
                            alarmRow.setDid(did);
                            alarmRow.setCode(code);
                            alarmRow.setLevel(level);
                            alarmRow.setName(config.get("故障名称"));
                            alarmRow.setTotal(alarms.size());
                            alarmRow.setTotal(1);
                            alarmRow.setLastTime(DateUtil.parse(alarmInfo.getEndTime(), "yyyyMMddHHmmss"));
                            try {
                                // The {lon} and {lat} placeholders in parseAddressUrl are filled
                                // in, and the call uses a 7000 ms timeout. Any failure stores
                                // fixed fallback text, so one lookup cannot abort the batch.
                                alarmRow.setLastAddress(HttpUtil.get(parseAddressUrl.replace("{lon}", alarmInfo.getStartLon()).replace("{lat}", alarmInfo.getStartLat()), 7000));
                            } catch (Exception e) {
                                alarmRow.setLastAddress("经纬度转换地址超时");
                                log.error("经纬度转换地址超时");
                            }
                            alarmRow.setLastLon(Double.parseDouble(alarmInfo.getStartLon()));
                            alarmRow.setLastLat(Double.parseDouble(alarmInfo.getStartLat()));
                            try {
                                alarmRow.setAlarmList(objectMapper.writeValueAsString(alarmInfos));
                            } catch (JsonProcessingException e) {
                                log.error(e);
                            }
                            alarmRows.add(alarmRow);

                        }
                    }
                }
            });
            // One replaceIntoAlarm call per device, and only when that device produced at least
            // one level-3 row.
            if(CollectionUtil.isNotEmpty(alarmRows)){
                sqlMapper.replaceIntoAlarm(alarmRows);
            }
        });

        log.info("处理完毕");

        log.info("syncOldAlarm完毕");
    }

    private String alarmPrefix = "ne:car:alarm:";

    public void syncCarAlarmInfo(){
        log.info("syncCarAlarmInfo开始");
        String today = DateTime.now().toString("yyyyMMdd");
        Map<Object, Object> alarminfos = stringRedisTemplateExt.opsForHash().entries(alarmPrefix + today);
        log.info("syncCarAlarmInfo size:{}",alarminfos.size());
        List<AlarmRow> alarmList = new ArrayList<>();
        List<AlarmRow> ruichiList = new ArrayList<>();
        // Maps each did to its group path; if a did appears twice, the last entry wins.
        List<BusinessInfo> businessInfos = sqlMapper.selectGroupPath();
        Map<String,String> deviceInfo = new HashMap<>();
        for(BusinessInfo businessInfo : businessInfos){
            deviceInfo.put(businessInfo.getDid(),businessInfo.getGroupPath());
        }
        List<Map.Entry<Object, Object>> list = new ArrayList<>(alarminfos.entrySet());
        // Sorts the hash entries by ascending alarm time, taken from the second "_" field of the
        // value in yyyyMMddHHmmss form. The throttle below depends on this order.
        list.sort((o1, o2) -> {
            DateTime alarmTime1 = DateTime.of(o1.getValue().toString().split("_")[1], "yyyyMMddHHmmss");
            DateTime alarmTime2 = DateTime.of(o2.getValue().toString().split("_")[1], "yyyyMMddHHmmss");
            return (int) (alarmTime1.getTime()-alarmTime2.getTime());
        });
        // The history delete runs before the loop and does not depend on whether today's hash has
        // any entries.
        sqlMapper.delHistory(DateTime.now().toString("yyyy-MM-dd"));
        Date lastRuichiTime = null;
        for(Map.Entry<Object, Object> entry : list){
            AlarmRow alarmRow = new AlarmRow();
            String did = entry.getKey().toString();
            String value = deviceInfo.get(did);
            String deviceValue = "";
            // A device with no group path gets an empty string, so it falls into the general list.
            if(value!=null){
                deviceValue = value;
            }
            alarmRow.setDid(did);
            String[] alarminfo = entry.getValue().toString().split("_");
            DateTime alarmTime = DateTime.of(alarminfo[1], "yyyyMMddHHmmss");
            // Value fields: [0] count, [1] time, [2] longitude, [3] latitude.
            alarmRow.setLastLat(Double.parseDouble(alarminfo[3]));
            alarmRow.setLastLon(Double.parseDouble(alarminfo[2]));
            try {
                alarmRow.setLastAddress(HttpUtil.get(parseAddressUrl.replace("{lon}", alarminfo[2]).replace("{lat}", alarminfo[3]), 7000));
            } catch (Exception e) {
                alarmRow.setLastAddress("经纬度转换地址超时");
                log.error("经纬度转换地址超时");
            }
            // Devices whose group path contains this fixed identifier go through the time
            // throttle; all other devices go to alarmList.
            if(StrUtil.contains(deviceValue,"e8838d9ce62a472c9bb9200c66242936")){
                AlarmRow lastRow = sqlMapper.selectByDid(did);
                if(lastRow==null){
                    alarmRow.setTotal(1);
                }else{
                    if(DateUtil.isSameTime(lastRow.getLastTime(),alarmTime)){
                        alarmRow.setTotal(1);
                    }else{
                        alarmRow.setTotal(1);
                    }
                }
                // The first matching row is always kept. For that same row the check below gives 0
                // minutes, so it is not added twice.
                if(lastRuichiTime==null){
                    ruichiList.add(alarmRow);
                    lastRuichiTime = alarmTime;
                }
                // Keeps a row only if it is at least 5 minutes after the last kept row. Example:
                // alarms at 10:00, 10:03 and 10:06 keep 10:00 and 10:06, and drop 10:03 because 3
                // minutes is less than 5.
                if(DateUtil.between(lastRuichiTime,alarmTime, DateUnit.MINUTE)>=5){
                    lastRuichiTime = alarmTime;
                    ruichiList.add(alarmRow);
                }
            }else{
                // Throws NumberFormatException if the first field is not numeric.
                alarmRow.setTotal(Integer.parseInt(alarminfo[0]));
                alarmList.add(alarmRow);
            }
            // The time is set after the row is added to a list. This works because the list holds
            // the same object that is written later.
            alarmRow.setLastTime(alarmTime);
        }
        // The table is cleared only when there are new rows, so a day with no data leaves the
        // existing rows in place.
        if(ruichiList.size()>0 || alarmList.size()>0){
            sqlMapper.delAll();
            if (alarmList.size() > 0) {
                sqlMapper.replaceIntoCarAlarm(alarmList);
            }
            if (ruichiList.size() > 0) {
                sqlMapper.replaceIntoCarAlarm(ruichiList);
            }
        }
        // Deletes only the single hash whose key date is exactly seven days before today.
        String hisData = DateTime.now().offset(DateField.DAY_OF_YEAR,-7).toString("yyyyMMdd");
        stringRedisTemplateExt.delete(alarmPrefix+hisData);
        log.info("syncCarAlarmInfo完毕");
    }
}
