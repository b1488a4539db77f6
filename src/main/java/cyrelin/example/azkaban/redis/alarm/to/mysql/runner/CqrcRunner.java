/*
 * Copies today's alarm data from Redis into MySQL when alarm.runner selects this class.
 * syncOldAlarm downloads an XML fault-code table and groups today's ne:alarm values by device and
 * code. It then writes one alarm row per device and configured code, carrying the count, latest
 * time, position, reverse-geocoded address and a JSON list. syncCarAlarmInfo then rebuilds
 * car_alarm_day in batches from today's per-device hash and deletes the Redis hash dated seven
 * days back.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmInfo;
import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmRow;
import cyrelin.example.azkaban.redis.alarm.to.mysql.mapper.SqlMapper;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * The bean exists only when alarm.runner equals CqrcRunner, so a given property value activates at
 * most one of the two runners.
 */
@Component
@ConditionalOnProperty(name = "alarm.runner", havingValue = "CqrcRunner")
public class CqrcRunner implements CommandLineRunner {

    final SqlMapper sqlMapper;
    final StringRedisTemplateExt stringRedisTemplateExt;

    public CqrcRunner(SqlMapper sqlMapper, StringRedisTemplateExt stringRedisTemplateExt) {
        this.sqlMapper = sqlMapper;
        this.stringRedisTemplateExt = stringRedisTemplateExt;
    }

    Log log = LogFactory.get();
    ObjectMapper objectMapper = new ObjectMapper();

    @Value("${alarm.config.url}")
    String alarmConfigUrl;
    /**
     * The {lon} and {lat} placeholders in this URL are replaced with the raw coordinate strings
     * for each address lookup.
     */
    @Value("${parse.address.url}")
    String parseAddressUrl;

    @Override
    public void run(String... args) throws Exception {
        // syncCarAlarmInfo runs only if syncOldAlarm returns; an exception there skips it and
        // propagates out of SpringApplication.run.
        syncOldAlarm();
        syncCarAlarmInfo();
    }

    /**
     * Writes with one replaceIntoAlarm call per device id; codes missing from the downloaded table
     * produce no rows.
     */
    public void syncOldAlarm() throws IOException {
        log.info("syncOldAlarm开始");
        //  取出故障编码=故障等级，故障名称的映射
        List<Map<String, String>> alarmConfig = readAlarmConfig(HttpUtil.get(alarmConfigUrl));
        // Indexes the config maps by their 故障编码 entry; a later map with the same code replaces an
        // earlier one.
        Map<String, Map<String, String>> alarmMap = new HashMap<>();
        alarmConfig.forEach( m1 ->{
            alarmMap.put(m1.get("故障编码"), m1 );
        });
//        1. 匹配到key   ne:alarm:*:*:yyyyMMdd*  取出设备号集合
        String keyPattern = "ne:alarm:*:*:"+new DateTime().toString("yyyyMMdd")+"*";
        log.info("从redis中取 {} 的设备编号集合",keyPattern);
        List<String> keys = new ArrayList<>();
        // Keys have the form ne:alarm:<did>:<code>:<today>…; the set is copied into a list for
        // mgetByKeys.
        keys.addAll(stringRedisTemplateExt.keys(keyPattern));
        log.info("从Redis中取到 {} 个key",keys.size());
//        1. 遍历所有key，并取出value
        log.info("通过keys取数据");
        // Values come back keyed by their Redis key; blank values are dropped while grouping
        // below.
        Map<String, String> m = stringRedisTemplateExt.mgetByKeys(keys);
        log.info("取到 {} 条数据",m.size());
//        2. 循环所有key及value，放入到双层map中  k1=did k2=code v=list<alarm>
        log.info("循环所有数据，生成新对象");
        Map<String,Map<String, List<String>>> nm = new HashMap<>();
        m.forEach(( String k, String v)->{
            if( StrUtil.isNotBlank(v) ){
                // For key ne:alarm:D1:C7:…, split(":") yields kk[2]=D1 as the device id and
                // kk[3]=C7 as the fault code.
                String[] kk = k.split(":");
                String did = kk[2];
                String code = kk[3];
                Map<String, List<String>> didMap = nm.get(did);
                if( MapUtil.isEmpty(didMap)){
                    didMap = new HashMap<>();
                    nm.put(did,didMap);
                }
                List<String> codeList = didMap.get(code);
                if( CollectionUtil.isEmpty(codeList) ){
                    codeList = new ArrayList<>();
                    didMap.put(code,codeList);
                }
                codeList.add(v);
            }
        });
        log.info("生成新对象完毕");

        log.info("排序新对象");
        nm.forEach((k,m1)->{
            m1.forEach((k1,l)->{
                // Uses plain String ordering, so after sorting the last element is the
                // lexicographically greatest value, which step 5.1 treats as the latest alarm.
                l.sort((o1,o2)-> o1.compareTo(o2));
            });
        });
        log.info("排序新对象完毕");

        log.info("处理数据");
        nm.forEach((did,m1)->{
            List<AlarmRow> alarmRows = new ArrayList<>();
            m1.forEach((code,alarms)->{
//        3. 判断该故障编码是否需要参与统计计算
                Map<String, String> config = alarmMap.get(code);
                if( MapUtil.isNotEmpty(config)){
//        4. 将list中的数据放入到alarmInfos中
            List<AlarmInfo> alarmInfos = new ArrayList<>();
            // Each value must split on _ into at least six parts, or reading info[5] throws and
            // ends the run.
            alarms.forEach( alarm ->{
                String[] info = alarm.split("_");
                alarmInfos.add( new AlarmInfo(info[0],info[1],info[2],info[3],info[4],info[5]) );
            });
//        5. 如果alarmInfos有数据
                if( CollectionUtil.isNotEmpty(alarmInfos)){
//          5.1 构造一个要插入数据库的alarmRow
//                    取到最后一条报警数据用于计算最后一次报警的地址和时间
                    AlarmInfo alarmInfo = alarmInfos.get(alarmInfos.size()-1);
                    AlarmRow alarmRow = new AlarmRow();
                    alarmRow.setDid(did);
                    alarmRow.setCode(code);
                    // The level comes from the config's 故障等级 text; a missing or non-numeric value
                    // makes parseInt throw.
                    alarmRow.setLevel(Integer.parseInt(config.get("故障等级")));
                    alarmRow.setName(config.get("故障名称"));
                    // total is the number of values grouped under this device and code.
                    alarmRow.setTotal(alarms.size());
//        6. 计算当前故障  lastTime ，lastAddress，lastLon，lastLat
                    alarmRow.setLastTime(DateUtil.parse(alarmInfo.getEndTime(),"yyyyMMddHHmmss"));
                    try{
                        // Reverse geocoding uses a 7000 ms timeout per call; any failure stores
                        // the fixed fallback text instead of aborting.
                        alarmRow.setLastAddress(HttpUtil.get(parseAddressUrl.replace("{lon}", alarmInfo.getStartLon()).replace("{lat}", alarmInfo.getStartLat()), 7000));
                    }catch ( Exception e){
                        alarmRow.setLastAddress("经纬度转换地址超时");
                        log.error("经纬度转换地址超时");
                    }
                    // Unlike the address lookup, coordinate parsing is not caught, so malformed
                    // numbers abort the run.
                    alarmRow.setLastLon(Double.parseDouble(alarmInfo.getStartLon()));
                    alarmRow.setLastLat(Double.parseDouble(alarmInfo.getStartLat()));
//        7. 将alarmInfos 转换为字符串存到 alarmList
                    try {
                        // If serialization fails, the error is logged and alarmList is left unset,
                        // but the row is still written.
                        alarmRow.setAlarmList(objectMapper.writeValueAsString(alarmInfos));
                    } catch (JsonProcessingException e) {
                        log.error(e);
                    }
                    alarmRows.add(alarmRow);
                }
                }
            });
//          5.2 存放到要保存到数据库的对象
            if( CollectionUtil.isNotEmpty(alarmRows)){
                //         将故障写入到数据库
                sqlMapper.replaceIntoAlarm(alarmRows);
            }
        });
        log.info("处理完毕");
        log.info("syncOldAlarm完毕");
    }

    /**
     * Rebuilds car_alarm_day from the hash ne:car:alarm:<today>, whose fields are device ids.
     */
    public void syncCarAlarmInfo(){
        log.info("syncCarAlarmInfo开始");
        String today = DateTime.now().toString("yyyyMMdd");
        Map<Object, Object> alarminfos = stringRedisTemplateExt.opsForHash().entries(alarmPrefix + today);
        List<AlarmRow> alarmList = new ArrayList<>();
        // Rows not written today are deleted before the new ones go in.
        sqlMapper.delHistory( DateTime.now().toString("yyyy-MM-dd"));
        alarminfos.forEach((k,v)->{
            AlarmRow alarmRow = new AlarmRow();
            alarmRow.setDid(k.toString());
            // Values are total_time_lon_lat, so 3_<yyyyMMddHHmmss>_100.0_20.0 gives total 3, lon
            // 100.0 and lat 20.0.
            String[] alarminfo = v.toString().split("_");
            alarmRow.setTotal(Integer.parseInt(alarminfo[0]));
            alarmRow.setLastTime(DateTime.of(alarminfo[1],"yyyyMMddHHmmss"));
            alarmRow.setLastLat(Double.parseDouble(alarminfo[3]));
            alarmRow.setLastLon(Double.parseDouble(alarminfo[2]));
            try{
                alarmRow.setLastAddress(HttpUtil.get(parseAddressUrl.replace("{lon}", alarminfo[2]).replace("{lat}", alarminfo[3]), 7000));
            }catch ( Exception e){
                alarmRow.setLastAddress("经纬度转换地址超时");
                log.error("经纬度转换地址超时");
            }
            alarmList.add(alarmRow);
            // Flushes when the list reaches 5001 rows, bounding each REPLACE statement; the final
            // partial batch is written after the loop.
            if (alarmList.size() > 5000) {
                sqlMapper.replaceIntoCarAlarm(alarmList);
                alarmList.clear();
            }
        });
        if (alarmList.size() > 0) {
            sqlMapper.replaceIntoCarAlarm(alarmList);
        }
        // Only the hash dated exactly seven days back is deleted; older hashes left by missed runs
        // stay in Redis.
        String hisData = DateTime.now().offset(DateField.DAY_OF_YEAR, -7).toString("yyyyMMdd");
        stringRedisTemplateExt.delete(alarmPrefix + hisData);
        log.info("syncCarAlarmInfo完毕");
    }

    private String alarmPrefix = "ne:car:alarm:";

    /**
     * Walks root > object > void > object > void and turns each innermost void holding exactly two
     * string children into one key/value pair. Each outer void yields one map, even an empty one.
     */
    static List<Map<String, String>> readAlarmConfig(String xml) {
        List<Map<String, String>> result = new ArrayList<>();
        Element root = XmlUtil.getRootElement(XmlUtil.parseXml(xml));
        for (Element list : XmlUtil.getElements(root, "object")) {
            for (Element add : XmlUtil.getElements(list, "void")) {
                Map<String, String> map = new HashMap<>();
                for (Element item : XmlUtil.getElements(add, "object")) {
                    for (Element put : XmlUtil.getElements(item, "void")) {
                        List<Element> kv = XmlUtil.getElements(put, "string");
                        if (kv.size() == 2) {
                            map.put(kv.get(0).getTextContent(), kv.get(1).getTextContent());
                        }
                    }
                }
                result.add(map);
            }
        }
        return result;
    }
}
