/*
 * Boots Spring with Redis auto-configuration excluded, so RedisClusterConfig supplies the Redis
 * client, then System.exit ends the process once SpringApplication.run has executed the runners.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;

@SpringBootApplication(exclude = RedisAutoConfiguration.class)
public class AzkabanRedisAlarmToMysqlApplication {

	public static void main(String[] args) {
		SpringApplication.run(AzkabanRedisAlarmToMysqlApplication.class, args);
		System.exit(0);
	}

}
