/*
 * Supplies the StringRedisTemplateExt bean that both runners receive through their constructors,
 * built by a RedisSDK cluster client from the spring.redis.cluster.nodes property, in place of the
 * excluded Spring Redis auto-configuration.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.config.mybatis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Configuration
public class RedisClusterConfig {

    @Value("${spring.redis.cluster.nodes}")
    String clusterNodes;

    RedisSDK redisSDK = new RedisSDK();

    @Bean
    public StringRedisTemplateExt stringRedisTemplateExt() {
        return redisSDK.cluster(clusterNodes);
    }
}
