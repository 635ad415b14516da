package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import java.util.Map;

/**
 * 用于确定 POJO 入口的业务事务名称的类。
 * 该类继承了 TransactionNamer 类，其中 determineName() 方法接收一个入口信息和一个参数映射，
 * 并返回 POJO 入口自身的名称。
 */
public class PojoTransactionNamer extends AbstractContextResolver {
   public String resolveName(TransactionContext3 entry, Map<String, String> properties) {
      StrutsActionContext pojoEntry = (StrutsActionContext)entry;
      return pojoEntry.getActionName();
   }
}
