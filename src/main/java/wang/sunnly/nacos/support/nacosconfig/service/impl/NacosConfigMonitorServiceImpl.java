/*
 * Logs each received config content at info level and supplies no executor of its own. It carries
 * no Spring annotation, so it must be created or registered elsewhere.
 */
package wang.sunnly.nacos.support.nacosconfig.service.impl;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wang.sunnly.nacos.support.nacosconfig.service.NacosConfigMonitorService;

/**
 * 定义一个配置文件监听器的实现类(默认线程池)。
 */
public class NacosConfigMonitorServiceImpl implements NacosConfigMonitorService {

    private static final Logger log = LoggerFactory.getLogger(NacosConfigMonitorServiceImpl.class);

    @Override
    public void receiveConfigInfo(String configInfo) {
        // The whole new content goes into the {} placeholder; nothing else reacts to the change.
        log.info("配置发生变化，当前内容:{}", configInfo);
    }

    @Override
    public Executor getExecutor() {
        return null;
    }
}
