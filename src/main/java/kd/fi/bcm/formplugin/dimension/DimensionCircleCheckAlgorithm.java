/*
 * Detects cycles in a member tree whose long numbers join each ancestor's number with '!', as in
 * A!B!C. The id-based check loads both members, collects the source's own long number and those of
 * all its descendants breadth-first, and passes them to the string-based check. That check returns
 * the first number that would appear twice on a path if the source were placed under the target.
 * staticCheckCycle separately flags long numbers that already repeat a segment.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

public class DimensionCircleCheckAlgorithm {

	private static final String SPLIT_CHAR = String.valueOf('!');

	/*
	 * 按长编码判断是否会形成闭环
	 * */
	public static Optional<String> check(String sourceMemLongNum, Collection<String> childLongNums, String targetMemLongNum) {
		// Without both long numbers there is nothing to compare, so no cycle is reported.
		if (StringUtils.isEmpty(sourceMemLongNum) || StringUtils.isEmpty(targetMemLongNum)) {
			return Optional.empty();
		}
		String sourceNumber = extractNumber(sourceMemLongNum);
		Set<String> targetMemNumbers = splitLongNumber(targetMemLongNum);
		// Placing B under a target A!B!C would make B its own ancestor, so B is returned.
		if(targetMemNumbers.contains(sourceNumber)){
			return Optional.of(sourceNumber);
		}
		if (!CollectionUtils.isEmpty(childLongNums)) {
			Set<String> appendNumbers = new LinkedHashSet<>();
			for (String oneChildLongNum : childLongNums) {
				appendNumbers.clear();
				appendNumbers.add(sourceNumber);
				// Strips the source's long number and leaves the segments below the source: with
				// source A!B and child A!B!E the rest is !E, whose split gives an empty segment
				// and E, so a target X!E reports E.
				String leavingPath = oneChildLongNum.replace(sourceMemLongNum,"");
				appendNumbers.addAll(splitLongNumber(leavingPath));
				Optional<String> duplicateNum = isIncludeAny(targetMemNumbers, appendNumbers);
				if(duplicateNum.isPresent()){
					return duplicateNum;
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * 判断将srcMem作为dstMem的子成员时，是否会形成闭环
	 * 是，返回重复出现的成员编码
	 * 否，则返回Optional.empty()
	 *
	 */
	public static Optional<String> check(long modelId, String entityName, long sourceMemberId, long targetMemId) {
		IDNumberTreeNode sourceMember = MemberReader.findMemberById(modelId, entityName, sourceMemberId);
		IDNumberTreeNode targetMember = MemberReader.findMemberById(modelId, entityName, targetMemId);
		return check(sourceMember.getLongNumber(),collectAllDescendantLongNumbers(sourceMember),targetMember.getLongNumber());
	}

	/**
	 * 判断目标路径中是否已包含新增路径中的任意一个编码
	 *
	 * */
	private static Optional<String> isIncludeAny(Set<String> numberPath, Set<String> appendNumberPath){
		if (CollectionUtils.isEmpty(numberPath)) {
			throw new IllegalArgumentException("param numberPath is empty");
		}
		if (CollectionUtils.isEmpty(appendNumberPath)) {
			return Optional.empty();
		}
		return appendNumberPath.stream().filter(x-> numberPath.contains(x)).findFirst();
	}

	/*
	* 成员自身是否存在闭环
	* */
	public static Collection<String> staticCheckCycle(Collection<String> batchLongNums){
		Collection<String> cyclesNums = new ArrayList<>(8);
		if (CollectionUtils.isEmpty(batchLongNums)) {
			return cyclesNums;
		}
		batchLongNums.stream().forEach(x-> {
			// A repeated segment makes the set smaller than the array, so A!B!A (set of 2, array
			// of 3) is reported.
			if(splitLongNumber(x).size() != x.split(SPLIT_CHAR).length){
				cyclesNums.add(x);
			}
		});
		return cyclesNums;
	}

	/**
	 * 切分长编码
	 *
	 * */
	private static Set<String> splitLongNumber(String longNumber) {
		String[] items = longNumber.split(SPLIT_CHAR);
		if (ArrayUtils.isNotEmpty(items)) {
			Set<String> numbers = new LinkedHashSet<>(4);
			Arrays.stream(items).forEach(x -> numbers.add(x));
			return numbers;
		}
		// Reached only for strings made solely of separators, since String.split drops trailing
		// empty strings.
		return Collections.EMPTY_SET;
	}

	/**
	 * 取最后的编码
	 *
	 * */
	private static String extractNumber(String longNumber) {
		if (StringUtils.isEmpty(longNumber)) {
			throw new IllegalArgumentException("param longNumber is required.");
		}
		String[] items = longNumber.split(SPLIT_CHAR);
		// A!B yields B.
		return items[items.length - 1];
	}

	/**
	 * 查询所有在该成员下的成员（包括子成员、孙子成员）
	 *
	 */
	private static Collection<String> collectAllDescendantLongNumbers(IDNumberTreeNode member) {
		Collection<String> result = new ArrayList<>(8);
		Set<IDNumberTreeNode> history = new HashSet<>(10);
		Queue<IDNumberTreeNode> memberQueue = new ArrayDeque<>(10);
		memberQueue.add(member);
		while(!memberQueue.isEmpty()){
			IDNumberTreeNode curMember = memberQueue.poll();
			result.add(curMember.getLongNumber());
			List<IDNumberTreeNode> childs = curMember.getChildren();
			if (!childs.isEmpty()) {
				childs.stream().forEach(x->{
					// history stops a node reached through more than one parent from being queued
					// twice; the start member itself is not in it.
					if (history.add(x)) {
						memberQueue.add(x);
					}
				});
			}
		}
		return result;
	}
	
	public static void main(String[] args) {
	}
	

}
